/*
 * Checks PingWrapper.pingStat against a StubServer. It must fetch hosts from the server, time one
 * of them and post a report, which the server records in state.pings. The test waits up to 5 s,
 * idling the main looper, for the first report and expects id 1, status 200 and a non-negative
 * time. A second call at once must send nothing more, which is checked after a fixed half-second
 * wait.
 */
package ag.common.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

import ag.common.data.DataSource;
import stubserver.StubServer;

/** The host measurement: the hosts come from the server, each is timed and the result goes back to it. */
@RunWith(RobolectricTestRunner.class)
public class PingWrapperTest {
    @Test
    public void hostOfTheServerIsMeasuredAndReportedOnceAnHour() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            DataSource.getTransport().setApi(server.apiBase());
            PingWrapper.pingStat();
            for (int i = 0; i < 250 && server.state.pings.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            assertEquals(1, server.state.pings.size());
            Map<String, String> ping = server.state.pings.get(0);
            assertEquals("1", ping.get("id"));
            assertEquals("200", ping.get("status"));
            // Long.parseLong also fails the test if time is not a number, and the message shows
            // the raw value.
            assertTrue(ping.get("time"), Long.parseLong(ping.get("time")) >= 0);
            // within the hour a second call measures nothing
            PingWrapper.pingStat();
            // Both idling and sleeping give a report that should not be sent time to reach the
            // server before the count is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(500);
            assertEquals(1, server.state.pings.size());
        } finally {
            server.stop();
        }
    }
}
