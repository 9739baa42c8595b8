/*
 * Checks the event path from GlobalVar to a frame registered on an EventsActivity. An action
 * posted through GlobalVar.GlobalVars().action must reach the frame's call with the same name,
 * value and object. It must stop reaching the frame once the frame is deleted under its name. The
 * test idles the main looper after each post before reading what arrived.
 */
package ag.a24h.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import ag.a24h.api.Message;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;

@RunWith(RobolectricTestRunner.class)
public class EventsActivityTest {
    @Test
    public void actionReachesRegisteredFrame() {
        List<String> got = new ArrayList<>();
        List<JObject> objects = new ArrayList<>();
        // The probe records each event as "name:value" and keeps the object apart, so its identity
        // can be checked with assertSame.
        Common frame = new Probe((event, value, obj) -> {
            got.add(event + ":" + value);
            objects.add(obj);
        });
        try (ActivityController<EventsActivity> c = Robolectric.buildActivity(EventsActivity.class).setup()) {
            c.get().addFrame("test", frame);
            Message payload = new Message("payload");
            GlobalVar.GlobalVars().action("select_object", 7, payload);
            // Delivery is only checked after the main looper has run its posted work.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("select_object:7", got.get(got.size() - 1));
            assertSame(payload, objects.get(objects.size() - 1));

            c.get().deleteFrame("test");
            GlobalVar.GlobalVars().action("hide_main_loader", 0);
            shadowOf(Looper.getMainLooper()).idle();
            // Comparing the last entry shows that nothing arrived after deletion, because a
            // delivered hide_main_loader would have appended "hide_main_loader:0".
            assertEquals("a deleted frame gets nothing", "select_object:7", got.get(got.size() - 1));
        }
    }
}
