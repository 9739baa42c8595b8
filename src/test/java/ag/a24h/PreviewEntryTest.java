/*
 * Opens PreviewActivity the way a launcher preview would, with action PREVIEW and a content URI
 * that ends in a programme id, against a StubServer started for each test. open() points the
 * DataSource transport at that server, builds the activity, and then settles. Settling runs the
 * main looper so the loads started at creation can fill the views. The tests then check three
 * things: the programme title, the start of TvLoginActivity from the "more" button, and the exit
 * dialog on back. They also check that an id with no programme leaves the title empty.
 */
package ag.a24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ag.a24h.dialog.MoreExitDialog;
import ag.common.data.DataSource;
import stubserver.StubServer;

/** The launcher's preview entry (action PREVIEW, content://<pkg>/program/<schedule id>). */
@RunWith(RobolectricTestRunner.class)
public class PreviewEntryTest {
    /**
     * Set only inside open(), so it stays null when a test fails before reaching it; stopServer
     * checks for that.
     */
    private StubServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    /**
     * Alternates 50 ms of main-looper time with 20 ms of real sleep until ms of wall-clock time
     * have passed. Posted main-thread work and any background request threads both get to run, so
     * callbacks from the server reach the views before the asserts.
     */
    private static void settle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Channel 1 of the stand-in's EPG: half-hour programmes; the id is channel * 10^10 + start in minutes. */
    private static long programmeOfChannelOne() {
        // Floors the current epoch seconds to a 1800 s slot and steps back one hour. Example:
        // 10:47:30 floors to 10:30:00, giving 09:30:00. Dividing by 60 turns that into minutes,
        // matching the id rule above.
        long t = System.currentTimeMillis() / 1000 / 1800 * 1800 - 3600;
        return 10_000_000_000L + t / 60;
    }

    private PreviewActivity open(long id) throws Exception {
        // The transport must point at this server before the activity is built, because the
        // schedule is requested while the activity starts.
        server = StubServer.start(0);
        DataSource.getTransport().setApi(server.apiBase());
        // setClass names PreviewActivity explicitly, so Robolectric builds it with this intent
        // instead of resolving the action.
        Intent intent = new Intent("PREVIEW", Uri.parse("content://ag.a24h/program/" + id)).setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), PreviewActivity.class);
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        settle(1500);
        return activity;
    }

    @Test
    public void previewShowsTheProgrammeAndOpensTheMainScreen() throws Exception {
        PreviewActivity activity = open(programmeOfChannelOne());
        String title = ((TextView) activity.findViewById(R.id.title)).getText().toString();
        // Only a non-empty title is required, since the name comes from the server's schedule
        // data.
        assertTrue("the programme's name from schedules/<id>: " + title, title.length() > 0);
        activity.findViewById(R.id.btnMore).performClick();
        settle(1500);
        // Returns and removes the earliest intent this activity started, or null if none was
        // started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("show_main starts the login/main path", next);
        assertEquals(TvLoginActivity.class.getName(), next.getComponent().getClassName());
        // With a default of false, a missing from_preview extra fails this check as well.
        assertTrue(next.getBooleanExtra("from_preview", false));
    }

    @Test
    public void backOnThePreviewAsksBeforeLeaving() throws Exception {
        PreviewActivity activity = open(programmeOfChannelOne());
        // Only the down event is sent; the exit dialog has to appear from it alone.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MoreExitDialog);
        assertTrue(dialog.isShowing());
        assertTrue(!activity.isFinishing());
        assertEquals("Открыть приложение", ((TextView) dialog.findViewById(R.id.all_button)).getText().toString());
        assertEquals("Выход", ((TextView) dialog.findViewById(R.id.exit_button)).getText().toString());
        assertEquals("Отмена", ((TextView) dialog.findViewById(R.id.cancel_button)).getText().toString());
        dialog.findViewById(R.id.exit_button).performClick();
        settle(300);
        assertTrue("exit closes the preview", activity.isFinishing());
    }

    @Test
    public void unknownProgrammeLeavesTheTitleEmpty() throws Exception {
        // 999 has none of the 10^10 channel prefix, so the server knows no such programme and the
        // title stays as empty text.
        PreviewActivity activity = open(999L);
        assertEquals("", ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }
}
