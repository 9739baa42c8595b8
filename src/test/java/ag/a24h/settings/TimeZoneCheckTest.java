/*
 * Tests the start-up time-zone check against a StubServer. Before each test the JVM default zone
 * is forced to UTC and an account is signed in, so TimeZoneManger.checkTimeZone sees a difference
 * unless the user's offset is overwritten. The first test drives the resulting dialog with the
 * D-pad. It expects saving to close the dialog, run the continuation and store the device zone on
 * the server account. The second test expects no dialog when the offsets match, and tearDown puts
 * the saved default zone back.
 */
package ag.a24h.settings;

import static ag.a24h.settings.SettingsOverlayTest.press;
import static ag.a24h.settings.SettingsOverlayTest.settle;
import static ag.a24h.settings.SettingsOverlayTest.topDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.TimeZone;

import ag.a24h.Managers.TimeZoneManger;
import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.dialog.TimeZoneDialog;
import ag.common.data.DataSource;
import stubserver.StubServer;

/** The start's time-zone check: the account (Moscow) and the device (UTC) differ. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class TimeZoneCheckTest {
    private StubServer server;
    private TimeZone saved;

    @Before
    public void setUp() throws Exception {
        // Kept so tearDown can restore it, because TimeZone.setDefault changes the zone for the
        // whole JVM and would otherwise leak into later tests.
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Outside touch mode, views can take focus from key events, and the D-pad focus checks
        // below depend on that.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        server = StubServer.start(0);
        DataSource.getTransport().setApi(server.apiBase());
        // Signs in the same phone number that the first test later looks up in the server's state.
        SettingsOverlayTest.signIn(server, "79990000003");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(saved);
        if (server != null)
            server.stop();
    }

    @Test
    public void mismatchDialogRowsTakeTheKeysAndSavingTheDeviceZoneCloses() throws Exception {
        Robolectric.buildActivity(SettingsOverlayTest.Host.class).setup();
        settle(500);
        // A one-element array is used because the lambda can only capture effectively final
        // locals; it records that the continuation ran.
        boolean[] next = {false};
        assertTrue("a mismatch shows the dialog", TimeZoneManger.checkTimeZone(() -> next[0] = true));
        settle(500);
        Dialog d = topDialog();
        assertTrue(String.valueOf(d), d instanceof TimeZoneDialog);
        // the focus is on the first action row, not on the list, so the arrows move it
        assertEquals(d.getContext().getResources().getStringArray(R.array.timezone_error_action)[0],
                ((TextView) d.getCurrentFocus().findViewById(R.id.title)).getText().toString());
        press(d, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(d.getContext().getResources().getStringArray(R.array.timezone_error_action)[1],
                ((TextView) d.getCurrentFocus().findViewById(R.id.title)).getText().toString());
        // Moving back to the first row before pressing centre makes the first action the chosen
        // one, which the test expects to save the device zone.
        press(d, KeyEvent.KEYCODE_DPAD_UP);
        press(d, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(1000);
        assertFalse("closed after saving", d.isShowing());
        assertTrue("the start goes on", next[0]);
        // UTC is the zone set in setUp, so this shows the device zone was saved and not the
        // account's zone.
        assertEquals("UTC", server.state.byPhone("79990000003").timezone);
    }

    @Test
    public void sameOffsetShowsNothing() throws Exception {
        Robolectric.buildActivity(SettingsOverlayTest.Host.class).setup();
        // An offset of zero matches the UTC device zone from setUp, so the check should find no
        // mismatch and return false without a dialog.
        Users.user.timezone_utcoffset = 0;
        assertFalse(TimeZoneManger.checkTimeZone(() -> { }));
    }
}
