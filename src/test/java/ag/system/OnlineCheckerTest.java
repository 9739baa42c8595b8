/*
 * Tests the network watcher under Robolectric by swapping the shadow connectivity state and
 * advancing the main looper's clock, so the checks can be timed without real waiting. A probe
 * frame records the name of every event the activity delivers. The checks must fail four times
 * before a single error is raised. A returning connection then gives one ok and one playback
 * restart.
 */
package ag.system;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.Probe;

@RunWith(RobolectricTestRunner.class)
public class OnlineCheckerTest {
    @Test
    public void lostNetworkIsReportedOnceOnTheFourthFailedCheckAndItsReturnRestartsPlayback() {
        List<String> got = new ArrayList<>();
        // Only the event name is kept, so the asserts count occurrences of a name in got.
        Common frame = new Probe((event, value, obj) -> got.add(event));
        try (ActivityController<EventsActivity> c = Robolectric.buildActivity(EventsActivity.class).setup()) {
            // The frame is added before the checks start, so it hears every event.
            c.get().addFrame("test", frame);
            ConnectivityManager cm = (ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            OnlineChecker.checksOnline();
            // The fourth check, 500 ms after the third, falls in the next idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400)); // checks 1-3, 500 ms apart
            assertEquals(0, Collections.frequency(got, "network_connection_error"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // the fourth, then every 100 ms
            // Checks keep failing every 100 ms, yet the error is counted once, not per failure.
            assertEquals(1, Collections.frequency(got, "network_connection_error"));
            assertEquals(0, Collections.frequency(got, "restart_playback"));

            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // 200 ms covers at least one 100 ms check, which now sees the connection.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(1, Collections.frequency(got, "network_connection_ok"));
            assertEquals(1, Collections.frequency(got, "restart_playback"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // back to a check a minute
            // A minute on, the lasting connection still gives only the one ok.
            assertEquals(1, Collections.frequency(got, "network_connection_ok"));
        }
    }
}
