/*
 * Runs DataSource calls against a StubServer started for each test, with the session token cleared
 * so requests go out without a session. Callbacks arrive through the main looper, so the await
 * helper alternates real sleeps with idling the Robolectric main looper until an AtomicReference
 * is filled. One test expects a library load to be parsed into objects with ids. The other expects
 * a 401 to reach onError with a non-empty message.
 */
package ag.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import ag.a24h.api.Message;
import ag.a24h.api.models.Library;
import ag.a24h.api.v3.UsersChannel;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        DataSource.getTransport().setApi(server.apiBase());
        HTTPTransport.setToken(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the answer of the server has come back, or 5 s. */
    static void await(AtomicReference<?> result) throws InterruptedException {
        // 250 rounds of 20 ms give the 5 s limit. The loop ends as soon as the reference is
        // non-null and returns quietly on timeout, leaving the caller's assertions to report it.
        for (int i = 0; i < 250 && result.get() == null; i++) {
            Thread.sleep(20);
            // Callbacks posted to the main looper run only when the test idles it; the sleep
            // before gives the background request time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void callReachesServerAndParsesObjects() throws Exception {
        AtomicReference<Library[]> loaded = new AtomicReference<>();
        Library.load(new Library.Loader() {
            @Override
            public void onLoad(Library[] libraries) {
                loaded.set(libraries);
            }

            @Override
            public void onError(int code, Message message) {
                // Any error callback fails the test, carrying the code and the server's message.
                throw new AssertionError(code + " " + message.getMessage());
            }
        });
        await(loaded);
        assertNotNull("no answer from the server", loaded.get());
        assertTrue(loaded.get().length > 0);
        assertTrue(loaded.get()[0].getId() > 0);
    }

    @Test
    public void errorStatusReachesOnErrorWithMessage() throws Exception {
        AtomicReference<Message> failed = new AtomicReference<>();
        AtomicReference<Integer> status = new AtomicReference<>();
        // no session token: the server refuses the user's channel list
        UsersChannel.load(true, new UsersChannel.Loader() {
            @Override
            public void onError(int code, Message message) {
                status.set(code);
                failed.set(message);
            }
        });
        await(failed);
        // 401 is expected because setUp cleared the token.
        assertEquals(Integer.valueOf(401), status.get());
        assertNotNull(failed.get().error);
        assertTrue(failed.get().getMessage().length() > 0);
    }
}
