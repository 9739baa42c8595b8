package ag.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import ag.a24h.R;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.Message;
import ag.a24h.api.models.Stream;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.common.data.DataSource;
import ag.common.data.HTTPTransport;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.metrics.MetricsTransport;
import stubserver.StubServer;

/** A live channel start with a pre-roll due: the VAST is fetched and parsed, the ad plays, then the programme. */
@RunWith(RobolectricTestRunner.class)
public class AdStarterTest {
    private StubServer server;
    private ActivityController<EventsActivity> controller;
    /** The url of every play_stream the player was sent, in order. */
    private final List<String> played = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = StubServer.start(0);
        DataSource.getTransport().setApi(server.apiBase());
        MetricsTransport.setMetricsUrl(server.metricsBase());
        HTTPTransport.setToken(server.state.newToken(server.state.createAccount("79990001616", null, null, false), null));
        AdManager.setLastTimeAdvertising(0);
        // the ad links of this server (an earlier test's links name a stopped one)
        AtomicReference<Boolean> links = new AtomicReference<>();
        AdManager.load(() -> links.set(true));
        await(() -> links.get() != null);
        controller = Robolectric.buildActivity(EventsActivity.class).setup();
        FrameLayout home = new FrameLayout(controller.get());
        home.setId(R.id.home);
        controller.get().addContentView(home, new FrameLayout.LayoutParams(10, 10));
        controller.get().addFrame("player", new Common() {
            @Override
            public View getMainView() {
                return null;
            }

            @Override
            public boolean focus() {
                return false;
            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                return false;
            }

            @Override
            public void call(String event, long value, JObject obj) {
                if ("play_stream".equals(event) && obj instanceof Stream) played.add(((Stream) obj).url);
            }
        });
    }

    @After
    public void stop() {
        controller.close();
        server.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private boolean recorded(String path) {
        synchronized (server.state.metrics) {
            return server.state.metrics.stream().anyMatch(o -> path.equals(((Map<?, ?>) o).get("path")));
        }
    }

    /** Channel 1 from the user's channel list, started live through PlaybackManager. */
    private void startChannel() throws InterruptedException {
        AtomicReference<ChannelList[]> channels = new AtomicReference<>();
        ChannelList.load(true, new ChannelList.Loader() {
            @Override
            public void onLoad(ChannelList[] list) {
                channels.set(list);
            }

            @Override
            public void onError(int code, Message message) {
                throw new AssertionError(code);
            }
        });
        await(() -> channels.get() != null);
        ChannelList channel = ChannelList.get(1);
        assertNotNull(channel);
        new PlaybackManager().playbackChannel(channel, () -> { }, () -> { });
    }

    @Test
    public void preRollIsFetchedParsedAndPlayedBeforeTheProgramme() throws Exception {
        startChannel();
        await(() -> played.size() >= 1 && recorded("ad/impression"));
        assertEquals("the ad clip is played first", server.metricsBase().replace("metrics/", "ads/ad.mp4"), played.get(0));
        assertEquals(PlaybackObjectType.ad, PlaybackObjectType.getPlaybackObjectType());
        assertTrue("the impression reached the server", recorded("ad/impression"));

        GlobalVar.GlobalVars().action("playback_ended", 0);
        await(() -> played.size() >= 2 && recorded("ad/complete"));
        assertTrue("then the channel: " + played, played.get(1).endsWith("media/live/1.m3u8"));
        assertEquals(PlaybackObjectType.live, PlaybackObjectType.getPlaybackObjectType());
        assertTrue(recorded("ad/complete"));
    }

    @Test
    public void adErrorGoesOnToTheProgrammeAndTheNextStartWaitsThePause() throws Exception {
        startChannel();
        await(() -> played.size() >= 1);
        assertEquals("the ad first: " + played, PlaybackObjectType.ad, PlaybackObjectType.getPlaybackObjectType());
        GlobalVar.GlobalVars().action("ad_error", 0);
        await(() -> played.size() >= 2 && recorded("ad/error"));
        assertTrue("the channel after the failed ad: " + played, played.get(1).endsWith("media/live/1.m3u8"));
        assertTrue(recorded("ad/error"));

        // the ad links ask for 10 minutes between two ads: the next start plays the channel at once
        startChannel();
        await(() -> played.size() >= 3);
        assertTrue(played.toString(), played.get(2).endsWith("media/live/1.m3u8"));
    }
}
