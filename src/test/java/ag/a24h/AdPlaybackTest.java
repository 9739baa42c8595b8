/*
 * Checks that a pre-roll ad plays before channel 1 in PlayActivity under Robolectric, against a
 * local StubServer. Every test signs in with packet 1 paid and sends metrics to the server. It
 * then calls startChannel, which reloads the ad links, opens the player and waits for the
 * impression metric before any assertion. A Probe frame collects the url of each play_stream
 * Stream into played, in order, so the tests can compare what played first and second. The
 * server's adKind picks the creative: the default clip, "broken" or "html". Each test reads the
 * recorded ad metrics, PlaybackObjectType and AdOverlay.adShow.
 */
package ag.a24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ag.a24h._leanback.playback.players.ad.AdOverlay;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.models.Stream;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Probe;
import ag.advertising.AdManager;
import ag.advertising.MraidWebInterface;
import ag.advertising.player.AdMraidFragment;
import ag.common.tools.GlobalVar;
import ag.counters.metrics.MetricsTransport;
import stubserver.StubServer;

/** Pre-roll ads on a channel start in the player screen, for an account whose base packet the test made paid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class AdPlaybackTest {
    /**
     * Started fresh in signIn for every test and stopped in stop, so no state on the server
     * outlives a test.
     */
    private StubServer server;
    /**
     * Null until startChannel has created the activity; press needs it set.
     */
    private PlayActivity activity;
    /** The url of every play_stream the player was sent, in order. */
    private final List<String> played = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        server = SignedIn.server();
        SignedIn.signIn(server, "1");
        // Metrics go to this server, so recorded() can find them in server.state.metrics.
        MetricsTransport.setMetricsUrl(server.metricsBase());
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Channel 1 live in the player screen, the ad links of this server read afresh. */
    private void startChannel() throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        boolean[] links = {false};
        // Sets the last ad time to 0 before each start, so a time left by an earlier test does not
        // carry over.
        AdManager.setLastTimeAdvertising(0);
        AdManager.load(() -> links[0] = true);
        // If the links never load, await gives up after 15 s and the later assertions fail
        // instead.
        await(() -> links[0]);
        Intent intent = new Intent("PLAYBACK_CHANNEL").putExtra("channel_id", 1L).putExtra("timestamp", 0L);
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class, intent).create();
        activity = controller.get();
        // The probe is added after create but before start, so it already listens when the first
        // play_stream fires.
        activity.addFrame("probe", new Probe((event, value, obj) -> {
            if ("play_stream".equals(event) && obj instanceof Stream) played.add(((Stream) obj).url);
        }));
        // Runs the rest of the lifecycle in order, so the player and the ad begin as on a device.
        controller.start().postCreate(null).resume().visible();
        // startChannel returns only once an impression is recorded, or after the 15 s limit.
        await(() -> recorded("ad/impression"));
    }

    /**
     * Polls the condition with 50 ms settles between checks until it holds or 15000 ms pass. On
     * timeout it returns without error and leaves the failure to the caller's assertion.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
            SignedIn.settle(50);
    }

    /**
     * Holds the list's lock while scanning it. Each metric is read as a map and matched on its
     * "path" entry.
     */
    private boolean recorded(String path) {
        synchronized (server.state.metrics) {
            return server.state.metrics.stream().anyMatch(o -> path.equals(((Map<?, ?>) o).get("path")));
        }
    }

    /**
     * Sends a down event and then an up event, as a remote does, then settles 300 ms so the key's
     * effect lands.
     */
    private void press(int code) throws InterruptedException {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        SignedIn.settle(300);
    }

    @Test
    public void preRollIsFetchedParsedAndPlayedBeforeTheProgramme() throws Exception {
        startChannel();
        // The clip url comes from the metrics base by swapping "metrics/" for "ads/ad.mp4". For
        // example, a base ending ".../metrics/" gives ".../ads/ad.mp4".
        assertEquals("the ad clip is played first: " + played, server.metricsBase().replace("metrics/", "ads/ad.mp4"), played.get(0));
        assertEquals(PlaybackObjectType.ad, PlaybackObjectType.getPlaybackObjectType());
        assertTrue("the impression reached the server", recorded("ad/impression"));
        assertTrue(AdOverlay.adShow);

        // Waits for both the second stream and the complete metric, because either can arrive
        // first.
        await(() -> played.size() >= 2 && recorded("ad/complete"));
        assertTrue("then the channel: " + played, played.get(1).endsWith("media/live/1.m3u8"));
        assertEquals(PlaybackObjectType.live, PlaybackObjectType.getPlaybackObjectType());
        assertTrue("the clip played to its end", recorded("ad/complete"));
        assertFalse(AdOverlay.adShow);
    }

    @Test
    public void adErrorGoesOnToTheProgramme() throws Exception {
        // Set before startChannel, so the ad links loaded there already serve a broken ad.
        server.state.adKind = "broken";
        startChannel();
        await(() -> played.size() >= 2 && recorded("ad/error"));
        assertTrue("the channel after the failed ad: " + played, played.get(1).endsWith("media/live/1.m3u8"));
        assertTrue("the error reached the server", recorded("ad/error"));
        assertEquals(PlaybackObjectType.live, PlaybackObjectType.getPlaybackObjectType());
        assertFalse(AdOverlay.adShow);
    }

    @Test
    public void overlayTakesTheKeysAndOkSkipsOnceAllowed() throws Exception {
        startChannel();
        // A digit and OK are pressed while the ad is on, to show the overlay takes the keys.
        press(KeyEvent.KEYCODE_3);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("a digit does not switch the channel under the ad", 1, ChannelList.getCurrent().getId());
        assertEquals("OK before the skip offset does not skip", PlaybackObjectType.ad, PlaybackObjectType.getPlaybackObjectType());
        TextView skip = activity.findViewById(R.id.ad_skip);
        // Skipping is allowed once the skip label reads adv_skip_all, so the second OK must wait
        // for it.
        await(() -> activity.getString(R.string.adv_skip_all).contentEquals(skip.getText()));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> played.size() >= 2 && recorded("ad/skip"));
        assertTrue("the channel after the skip: " + played, played.get(1).endsWith("media/live/1.m3u8"));
        assertTrue(recorded("ad/skip"));
        // A skipped ad records skip but not complete.
        assertFalse("skipped before its end", recorded("ad/complete"));
    }

    @Test
    public void htmlCreativePlaysInTheMraidPageThenTheProgramme() throws Exception {
        server.state.adKind = "html";
        startChannel();
        // With adKind "html" the overlay's creative is an AdMraidFragment rather than a clip.
        AdMraidFragment creative = (AdMraidFragment) AdOverlay.getCurrent().getCreative();
        assertNotNull(creative);
        WebView web = creative.getView().findViewById(R.id.webView);
        // Waits until the WebView has loaded a page, since the fragment loads it after start.
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("file:///android_asset/html/advertising.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("html/advertising.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("android.getData()"));
        }
        // The bridge is the object registered under "android", the name the page calls as
        // android.getData().
        MraidWebInterface bridge = (MraidWebInterface) shadowOf(web).getJavascriptInterface("android");
        assertTrue("the creative fetched from the stand-in: " + bridge.getData(), bridge.getData().contains("android.close()"));
        // The html creative sends no play_stream, so nothing has played yet.
        assertTrue(played.isEmpty());

        bridge.close(); // as the creative does when it ends
        await(() -> played.size() >= 1 && recorded("ad/complete"));
        // The channel is at index 0 here, because the html ad added no clip url.
        assertTrue("the channel after the creative: " + played, played.get(0).endsWith("media/live/1.m3u8"));
        assertTrue(recorded("ad/complete"));
        assertFalse(AdOverlay.adShow);
    }

    @Test
    public void anotherStartOverTheAdEndsIt() throws Exception {
        startChannel();
        // Channel 3 gets its load flag cleared, then is started through the global play_channel
        // action while the ad is on.
        ChannelList other = ChannelList.get(3);
        other.setIsLoad(false);
        GlobalVar.GlobalVars().action("play_channel", 3, other);
        await(() -> played.size() >= 2);
        SignedIn.settle(12000); // past the end the ad would have had
        // Exactly two urls: the ad and channel 3. Neither channel 1 nor a second start of anything
        // followed.
        assertEquals("the ad, then channel 3 alone: " + played, 2, played.size());
        assertTrue(played.toString(), played.get(1).endsWith("media/live/3.m3u8"));
        assertFalse("the overlay went with the ad", AdOverlay.adShow);
    }
}
