/*
 * Checks that the manifest declares DemoDownloadService for the ExoPlayer restart action. It then
 * starts the service with an add-download intent for an image served by a StubServer. The test
 * polls the download index of ExoUtil's download manager, idling the main looper and sleeping,
 * until the request appears. It expects the request to stay queued because the network requirement
 * is not met. The server is stopped in finally, so a failed assertion does not leave it running.
 */
package ag.common.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.Requirements;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.StubServer;

/** The download service is declared in the manifest and, started with a download, hands it to the download manager. */
@RunWith(RobolectricTestRunner.class)
public class DemoDownloadServiceTest {
    @Test
    public void declaredServiceDownloadsFromTheServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // resolveService returns null when no service in this package handles the action, which
        // the next assertion reports.
        ResolveInfo declared = app.getPackageManager().resolveService(
                new Intent("com.google.android.exoplayer.downloadService.action.RESTART").setPackage(app.getPackageName()), 0);
        assertNotNull("declared in the manifest", declared);
        assertEquals(DemoDownloadService.class.getName(), declared.serviceInfo.name);

        StubServer server = StubServer.start(0);
        try {
            // The id given here is the key used to look the download up in the index below. The
            // URL is formed by replacing the API path segment of the server's base with an image
            // path.
            DownloadRequest request = new DownloadRequest.Builder("mattress",
                    Uri.parse(server.apiBase().replace("v2/", "images/blackout/mattress.png"))).build();
            Robolectric.buildService(DemoDownloadService.class,
                    DownloadService.buildAddDownloadIntent(app, DemoDownloadService.class, request, false))
                    .create().startCommand(0, 1);
            Download download = null;
            // Up to 100 rounds of about 40 ms each, because the download manager adds the request
            // asynchronously and it may not be in the index at once.
            for (int i = 0; i < 100 && download == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
                download = ExoUtil.getDownloadManager(app).getDownloadIndex().getDownload("mattress");
            }
            // taken by the service's download manager; it waits for a network the host does not report
            assertNotNull(download);
            assertEquals(Download.STATE_QUEUED, download.state);
            // An unmet set equal to Requirements.NETWORK is why the state stays queued rather than
            // moving to downloading.
            assertEquals(Requirements.NETWORK, ExoUtil.getDownloadManager(app).getNotMetRequirements());
        } finally {
            server.stop();
        }
    }
}
