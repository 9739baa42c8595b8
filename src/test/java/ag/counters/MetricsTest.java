/*
 * Checks that metrics events, a library playback start and the audience counter reach the
 * StubServer's metrics record. The record's entries are maps with a path and, for requests with
 * parameters, a query map. Before each test the metrics and counter URLs are pointed at the
 * server. The record helper scans state.metrics under its lock and, while nothing matches, idles
 * the main looper and sleeps before trying again. The last test checks what application start set
 * up for analytics, not server traffic.
 */
package ag.counters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import ag.a24h.R;
import ag.a24h.TvLoginActivity;
import ag.a24h.api.Message;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.common.data.DataSource;
import ag.common.data.HTTPTransport;
import ag.common.tools.Utils;
import ag.common.tools.WinTools;
import ag.counters.metrics.MetricsTransport;
import stubserver.StubServer;

/** Metrics and the audience counter reach the stand-in server's metrics record. */
@RunWith(RobolectricTestRunner.class)
public class MetricsTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        DataSource.getTransport().setApi(server.apiBase());
        MetricsTransport.setMetricsUrl(server.metricsBase());
        // Because this base ends in tns/, counter records have paths starting with tns/, which the
        // filters below rely on.
        TNSCounter.setUrl(server.metricsBase() + "tns/");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The first record the predicate takes, waiting (with the main looper running) up to 5 s. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> record(Predicate<Map<String, Object>> which) throws InterruptedException {
        // 250 rounds of about 20 ms give the 5 s limit, and null is returned on timeout so the
        // caller's assertNotNull reports it.
        for (int i = 0; i < 250; i++) {
            // The list is scanned under its own lock, so an append made under the same lock cannot
            // happen mid-scan.
            synchronized (server.state.metrics) {
                for (Object o : server.state.metrics)
                    if (which.test((Map<String, Object>) o)) return (Map<String, Object>) o;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> query(Map<String, Object> record) {
        // Unchecked cast: the query entry is taken to map parameter names to string values.
        return (Map<String, String>) record.get("query");
    }

    @Test
    public void pageViewOfTheLauncherReachesServerSigned() throws Exception {
        // Setting up the login activity is what sends the page view; the predicate then looks for
        // an event with p=login and t=init.
        Robolectric.buildActivity(TvLoginActivity.class).setup();
        Map<String, Object> login = record(r -> "event".equals(r.get("path"))
                && "login".equals(query(r).get("p")) && "init".equals(query(r).get("t")));
        assertNotNull("the login page view reached the metrics record", login);
        // A TreeMap sorts the parameters by name, the order in which the signature data is built.
        Map<String, String> q = new TreeMap<>(query(login));
        assertEquals(MetricsTransport.getMetricsTransport().getSession(), q.get("sid"));
        // sig: md5 of the key and the other values in the order of their names
        String sig = q.remove("sig");
        StringBuilder data = new StringBuilder(WinTools.getString(R.string.b_metrics_key));
        for (String v : q.values()) data.append(v);
        // For example, with key K and parameters a=1 and b=2, the hashed string is K12, and its
        // MD5 must equal sig.
        assertEquals(Utils.md5(data.toString()), sig);
    }

    @Test
    public void playbackStartOfLibraryContentReachesServer() throws Exception {
        // Gives the playback request a session token for an account created directly in the
        // server's state.
        HTTPTransport.setToken(server.state.newToken(server.state.createAccount("79990001717", null, null, false), null));
        Library library = new Gson().fromJson("{\"id\":1}", Library.class);
        Content content = new Gson().fromJson("{\"id\":101}", Content.class);
        // The test expects the 90 passed here to be reported as ps=90000, that is, seconds to
        // milliseconds, with the library id in lb and the content id in cp.
        library.startPlayBack(content, 90, false, false, false, new Stream.LoaderOne() {
            @Override
            public void onLoad(Stream stream) {
            }

            @Override
            public void onError(int code, Message message) {
            }
        });
        Map<String, Object> playback = record(r -> "playback".equals(r.get("path")));
        assertNotNull("the playback start reached the metrics record", playback);
        Map<String, String> q = query(playback);
        assertEquals("1", q.get("lb"));
        assertEquals("101", q.get("cp"));
        assertEquals("90000", q.get("ps"));
        // Only the length is checked, and 32 is the length of an MD5 digest in hex.
        assertTrue(q.get("sig").length() == 32);
    }

    @Test
    public void audienceCounterCallReachesItsAddressAndRepeatsWaitThirtySeconds() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("Account", "acc");
        params.put("CatID", "7");
        params.put("VcID", "42");
        params.put("Tmsec", "tv_live");
        // The path check below expects CatID and VcID in the catid and vcid fields, and Account
        // and Tmsec at the end.
        TNSCounter.setParams(params, true);
        // Unix seconds, the value expected in the vts field of the path.
        long vts = System.currentTimeMillis() / 1000;
        TNSCounter.call(vts, false);
        // Ten seconds later, inside the 30 s window, so the test expects this call to be dropped,
        // as the count at the end checks.
        TNSCounter.call(vts + 10);
        Map<String, Object> tns = record(r -> String.valueOf(r.get("path")).startsWith("tns/V13a**catid:7:vcid:42:vcver:0:"));
        assertNotNull("the counter call reached the server", tns);
        String path = (String) tns.get("path");
        assertTrue(path, path.contains(":vts:" + vts + ":evtp:" + WinTools.getString(R.string.TNSEventTypeLive) + ":")
                && path.endsWith("**acc/ru/UTF-8/tmsec=tv_live/"));
        // record returns at the first match, so this wait gives a second counter call time to
        // reach the server if one were sent.
        Thread.sleep(300);
        List<Object> all = server.state.metrics;
        synchronized (all) {
            assertEquals("a call within 30 s of the last is dropped", 1,
                    all.stream().filter(o -> String.valueOf(((Map<?, ?>) o).get("path")).startsWith("tns/")).count());
        }
    }

    /** a24hApplication.onCreate (run before each test) starts the analytics as far as the build's settings let it. */
    @Test
    public void analyticsStartWithTheApplicationAsTheSettingsAllow() {
        // no Firebase options in this build: no app is made, analytics stay off and their calls do nothing
        assertTrue(com.google.firebase.FirebaseApp.getApps(WinTools.getContext()).isEmpty());
        assertTrue(!ag.common.wrapper.FirebaseWrapper.isInit);
        // Called with analytics off to show these calls return without throwing.
        ag.common.wrapper.FirebaseWrapper.logEvent("low_memory");
        ag.common.wrapper.FirebaseWrapper.recordException(new IllegalStateException("test"));
        // The wrapper's flag must match the build's using_yandex boolean resource.
        assertEquals(WinTools.getContext().getResources().getBoolean(R.bool.using_yandex), YandexWrapper.getUseYandex());
        // The test expects SentryWrapper.init to return true under this build's settings.
        assertTrue(ag.common.wrapper.SentryWrapper.init());
    }
}
