/*
 * Starts TvLoginActivity without signing in, against a freshly started StubServer that the API
 * transport points to. The first test checks that the network settings were loaded into
 * Users.network and that the support and version texts are shown. The second stops the server
 * before launch and expects a showing error dialog whose OK and cancel buttons both have labels.
 */
package ag.a24h;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ag.a24h.api.Users;
import ag.common.data.DataSource;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginStartTest {
    private StubServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    /**
     * Idles the main looper 50 ms per round with 20 ms real sleeps, until ms of wall time pass.
     */
    private static void settle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    public void launcherLoadsNetworkAndShowsSupportAndVersion() throws Exception {
        server = StubServer.start(0);
        // The transport must point at the server before the activity is built, because the launch
        // reads from it at once.
        DataSource.getTransport().setApi(server.apiBase());
        TvLoginActivity activity = Robolectric.buildActivity(TvLoginActivity.class).setup().get();
        settle(2000);
        assertNotNull("the network settings came from the server", Users.network);
        String support = ((TextView) activity.findViewById(R.id.support)).getText().toString();
        // The support line carries the contact that the server's settings supply.
        assertTrue(support, support.contains("help@example.invalid"));
        String version = ((TextView) activity.findViewById(R.id.versionTop)).getText().toString();
        assertTrue(version, version.contains("1.0.0"));
    }

    @Test
    public void refusedConnectionShowsErrorDialogWithChoices() throws Exception {
        server = StubServer.start(0);
        DataSource.getTransport().setApi(server.apiBase());
        // The server is stopped and nulled, so stopServer skips it, while the API still points at
        // the closed address and the connection is refused.
        server.stop();
        server = null;
        Robolectric.buildActivity(TvLoginActivity.class).setup();
        settle(2000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("an error dialog is shown", dialog);
        assertTrue(dialog.isShowing());
        TextView ok = dialog.findViewById(R.id.button_ok);
        TextView cancel = dialog.findViewById(R.id.button_cancel);
        // Both choices must have a label.
        assertTrue(ok.getText().length() > 0 && cancel.getText().length() > 0);
    }
}
