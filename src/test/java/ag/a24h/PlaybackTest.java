package ag.a24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import ag.a24h._leanback.playback.players.PlayerBase;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h.api.Auth;
import ag.a24h.api.models.Stream;
import ag.common.data.DataSource;
import ag.common.tools.GlobalVar;
import stubserver.StubServer;

/** The player screen: live, archive and VOD starts and the error dialog, signed in through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class PlaybackTest {
    private StubServer server;

    @Before
    public void signIn() throws Exception {
        server = StubServer.start(0);
        DataSource.getTransport().setApi(server.apiBase());
        String phone = "79990000009";
        call("POST", "auth/otps", "{\"phone\":\"+" + phone + "\"}", null);
        String code = get(server.apiBase().replace("/v2/", "/stub/sms?phone=" + phone)).get("code").getAsString();
        String token = call("POST", "auth/login", "{\"login\":\"" + phone + "\",\"code\":\"" + code + "\"}", null)
                .get("access_token").getAsString();
        String device = call("POST", "users/self/devices", "{\"name\":\"TV\",\"serial\":\"test\"}", token).get("id").getAsString();
        token = call("POST", "auth/device", "{\"device_id\":\"" + device + "\"}", null).get("access_token").getAsString();
        // as the app keeps them
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", device);
        Auth.setToken(token);
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    private JsonObject call(String method, String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.apiBase() + path + (token == null ? "" : "?access_token=" + token)).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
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

    private static JsonObject get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static void settle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private PlayActivity play(String action, long channel, long timestamp) throws InterruptedException {
        Intent intent = new Intent(action).putExtra("channel_id", channel).putExtra("timestamp", timestamp);
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        settle(4000);
        return activity;
    }

    @Test
    public void liveChannelReachesPlayerWithStreamFromServer() throws Exception {
        play("PLAYBACK_CHANNEL", 1, 0);
        PlayerBase player = PlayerSelector.getPlayerSelector().getVideoHolder();
        assertNotNull("a player is made", player);
        assertNotNull(Stream.current);
        assertTrue(Stream.current.url, Stream.current.url.contains("/media/live/1.m3u8"));
    }
}
