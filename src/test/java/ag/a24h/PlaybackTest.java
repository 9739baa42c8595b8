/*
 * Drives PlayActivity under Robolectric against a local StubServer, after signing in through its
 * HTTP API in the order the app uses: request a one-time code, read that code back from the
 * server, log in, register a device, then exchange the device for a device token. Each test builds
 * the activity from an intent that carries channel_id and timestamp. It then advances the main
 * looper with settle so that network callbacks and player events run. Finally it checks shared
 * static state such as Stream.current, ChannelList.getCurrent and PlaybackObjectType. Keys go to
 * the topmost showing dialog, or else to the activity, as a window would route them.
 */
package ag.a24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import ag.a24h._leanback.dialog.PlaybackErrorDialog;
import ag.a24h._leanback.playback.players.models.PlaybackErrorCounter;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.dialog.EpgPlayDialog;
import ag.a24h._leanback.playback.dialog.FavoriteDialog;
import ag.a24h._leanback.playback.players.PlayerBase;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataSource;
import ag.common.tools.GlobalVar;
import stubserver.State;
import stubserver.StubServer;

/** The player screen: live, archive and VOD starts and the error dialog, signed in through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class PlaybackTest {
    /**
     * Started fresh before each test and stopped after it; tests also read and change its state
     * directly, such as mediaFailing and the accounts list.
     */
    private StubServer server;

    @Before
    public void signIn() throws Exception {
        // Runs StartRunner's provider setup first, before the server and the app's transport are
        // used.
        StartRunner.installProviders();
        // Port 0 lets the server take any free port, so every URL below is built from apiBase()
        // rather than from a fixed address.
        server = StubServer.start(0);
        // Points the app's own transport at this server, so requests made later by the activity
        // and the models reach it too.
        DataSource.getTransport().setApi(server.apiBase());
        String phone = "79990000009";
        // The phone goes with a leading plus in the code request but without it in the login body
        // below.
        call("POST", "auth/otps", "{\"phone\":\"+" + phone + "\"}", null);
        // The sent code is read from a /stub/sms path beside the API root, built by replacing the
        // /v2/ segment of apiBase() with that path.
        String code = get(server.apiBase().replace("/v2/", "/stub/sms?phone=" + phone)).get("code").getAsString();
        String token = call("POST", "auth/login", "{\"login\":\"" + phone + "\",\"code\":\"" + code + "\"}", null)
                .get("access_token").getAsString();
        // The user token from login only serves to register the device, passed as a query
        // parameter by call.
        String device = call("POST", "users/self/devices", "{\"name\":\"TV\",\"serial\":\"test\"}", token).get("id").getAsString();
        // The device token is fetched without any user token and replaces the login token; this is
        // the token the app receives.
        token = call("POST", "auth/device", "{\"device_id\":\"" + device + "\"}", null).get("access_token").getAsString();
        // as the app keeps them
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", device);
        // Set after the device id is stored, so the activity starts with both values already in
        // place.
        Auth.setToken(token);
    }

    @After
    public void stopServer() {
        // Null when signIn failed before the server started; the check keeps that first failure
        // from being hidden by a NullPointerException.
        if (server != null)
            server.stop();
    }

    /**
     * Sends one JSON request and parses the reply as an object; a token, when given, travels as an
     * access_token query parameter. Statuses of 400 and above are read from the error stream, so a
     * refused call still returns the server's JSON body instead of throwing.
     */
    private JsonObject call(String method, String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.apiBase() + path + (token == null ? "" : "?access_token=" + token)).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        // Only requests with a body enable output; setDoOutput must come before getOutputStream.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Plain GET of a full URL, for paths outside the API root; unlike call, an error status makes
     * openStream throw.
     */
    private static JsonObject get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Loops until ms of wall time pass, each round advancing the looper's clock 50 ms and sleeping
     * 20 ms so background threads can post results for the next idle. Each round takes at least 20
     * ms, so settle(4000) runs at most about 200 rounds and can move the looper clock up to about
     * 10 s, faster than the wall clock.
     */
    private static void settle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * Timestamp 0 starts live in these tests; a past Unix-second timestamp starts the archive. The
     * 4 s settle gives the channel list, the stream request and the player setup time to finish
     * before assertions read their results.
     */
    private PlayActivity play(String action, long channel, long timestamp) throws InterruptedException {
        Intent intent = new Intent(action).putExtra("channel_id", channel).putExtra("timestamp", timestamp);
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        settle(4000);
        return activity;
    }

    /** The key as the window delivers it, with the focus move for an arrow nobody handled (as StartRunner). */
    private static void press(PlayActivity activity, int code) throws InterruptedException {
        // A dialog that was dismissed no longer takes keys, so the key falls back to the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && !dialog.isShowing())
            dialog = null;
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code), up = new KeyEvent(KeyEvent.ACTION_UP, code);
        // Both down and up are dispatched, and the key counts as handled if either one was
        // consumed.
        boolean handled = dialog != null ? dialog.dispatchKeyEvent(down) : activity.dispatchKeyEvent(down);
        handled |= dialog != null ? dialog.dispatchKeyEvent(up) : activity.dispatchKeyEvent(up);
        // The focus move runs only when neither event was consumed, in the dialog's window if one
        // is showing.
        if (!handled)
            StartRunner.moveFocus(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), code);
        settle(300);
    }

    /**
     * Read from the shared PlayerSelector singleton, so it reflects whatever player the most
     * recent start created.
     */
    private static PlayerBase player() {
        return PlayerSelector.getPlayerSelector().getVideoHolder();
    }

    @Test
    public void liveChannelReachesPlayerWithStreamFromServer() throws Exception {
        // The server's live URL names the channel id, so /media/live/1.m3u8 shows that the stream
        // for channel 1 was requested.
        play("PLAYBACK_CHANNEL", 1, 0);
        assertNotNull("a player is made", player());
        assertTrue(Stream.current.url, Stream.current.url.contains("/media/live/1.m3u8"));
        assertEquals(PlaybackObjectType.live, PlaybackObjectType.getPlaybackObjectType());
        assertEquals(1, ChannelList.getCurrent().getId());
    }

    @Test
    public void digitsSwitchChannelByNumber() throws Exception {
        PlayActivity activity = play("PLAYBACK_CHANNEL", 1, 0);
        // A single digit press; the following 4 s settle gives the number entry and the channel
        // switch time to complete.
        press(activity, KeyEvent.KEYCODE_3);
        settle(4000);
        assertEquals(3, ChannelList.getCurrent().getId());
        assertTrue(Stream.current.url, Stream.current.url.contains("/media/live/3.m3u8"));
    }

    @Test
    public void archiveStartsAtPastTime() throws Exception {
        // One hour back in Unix seconds; the archive URL embeds both channel and this exact start,
        // such as 1-<ts>.m3u8, so the value must pass unchanged from the intent to the request.
        long ts = System.currentTimeMillis() / 1000 - 3600;
        play("PLAYBACK_CHANNEL", 1, ts);
        assertTrue(Stream.current.url, Stream.current.url.contains("/media/archive/1-" + ts + ".m3u8"));
    }

    @Test
    public void vodContentPlaysLibraryStream() throws Exception {
        // A live channel starts first, so the activity and its player exist before the VOD start
        // is requested.
        play("PLAYBACK_CHANNEL", 1, 0);
        // One-element arrays let the anonymous loaders hand back results; errors are ignored and
        // leave null, which then fails at the start or in the assertions.
        final Library[] library = new Library[1];
        final Content[] content = new Content[1];
        Library.loadSelf(new Library.Loader() {
            public void onLoad(Library[] list) { library[0] = list[0]; }
            public void onError(int code, Message message) { }
        });
        Content.one("101", new Content.LoaderOne() {
            public void onLoad(Content c) { content[0] = c; }
            public void onError(int code, Message message) { }
        });
        // Both loads must complete within this settle, before their results are used.
        settle(1500);
        // Both callbacks are no-ops; the outcome is read from the shared playback type and stream
        // instead.
        PlaybackManager.getPlaybackManager().playbackContent(0, library[0], content[0], () -> { }, () -> { });
        settle(3000);
        assertEquals(PlaybackObjectType.vod, PlaybackObjectType.getPlaybackObjectType());
        assertTrue(Stream.current.url, Stream.current.url.contains("/media/vod/101.m3u8"));
    }

    @Test
    public void guideShowsScheduleAndPlaysPastProgrammeOfAnotherChannel() throws Exception {
        PlayActivity activity = play("PLAYBACK_CHANNEL", 1, 0);
        settle(4000); // the "from the beginning" prompt goes
        // Up on the playing channel opens the programme guide, asserted to be EpgPlayDialog.
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        settle(1500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof EpgPlayDialog && dialog.isShowing());
        // Down, right, up and center move through the guide to a past programme of another channel
        // and start it; the expected channel 2 and archive URL depend on this exact focus path and
        // on the server's schedule.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(3000);
        assertEquals(2, ChannelList.getCurrent().getId());
        assertTrue(Stream.current.url, Stream.current.url.contains("/media/archive/2-"));
        // Starting a programme from the guide also closes the guide.
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void addButtonSavesChannelAsFavourite() throws Exception {
        PlayActivity activity = play("PLAYBACK_CHANNEL", 1, 0);
        settle(4000); // the "from the beginning" prompt goes
        // Center shows the player's buttons; left then center reaches the add button, which opens
        // FavoriteDialog.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(500);
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(500);
        assertTrue(ShadowDialog.getLatestDialog() instanceof FavoriteDialog);
        // Confirming the dialog is checked on the server's own account state, found by the phone
        // used in signIn, not on app state.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(1500);
        State.Account account = server.state.accounts.stream().filter(a -> "79990000009".equals(a.phone)).findFirst().get();
        assertTrue(String.valueOf(account.favorites.keySet()), account.favorites.containsKey("1"));
    }

    @Test
    public void errorRetriesBackOffAndStartOverOnRenew() {
        // Pure counter logic with no activity: after Renew the first error is new and the next
        // start waits 5000 ms. A second report inside that delay is not new, and a further Renew
        // brings the count back to 0.
        PlaybackErrorCounter.Renew();
        assertTrue(PlaybackErrorCounter.isNewError());
        assertEquals(5000, PlaybackErrorCounter.nextStart());
        assertTrue("a repeat inside the delay is the same failure", !PlaybackErrorCounter.isNewError());
        PlaybackErrorCounter.Renew();
        assertEquals(0, PlaybackErrorCounter.getCounterCount());
    }

    @Test
    public void failingStreamOpensErrorDialogAndRetryPlaysAgain() throws Exception {
        // Set before the start so that the first stream request fails and the error dialog
        // appears.
        server.state.mediaFailing = true;
        play("PLAYBACK_CHANNEL", 1, 0);
        settle(3000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof PlaybackErrorDialog && dialog.isShowing());
        // Cleared before the retry so that the second attempt can play.
        server.state.mediaFailing = false;
        // The activity is null here; press uses it only when no dialog is showing, so this call
        // depends on the error dialog still being up.
        press(null, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(4000);
        assertTrue(!dialog.isShowing());
        assertTrue(player().isPlaying());
    }
}
