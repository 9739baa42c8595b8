/*
 * Signs a test user in on the stub server by calling its HTTP API directly, then passes the device
 * token and device id to the app's own storage and waits for the app's network check and
 * start-data loader. server() must run first, because it starts the server and points the app's
 * transport at it. signIn then chains the steps, and each one feeds the next its code, token or
 * id.
 */
package ag.a24h;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import ag.a24h.Managers.NetworkManager;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.common.data.DataSource;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import stubserver.StubServer;

/**
 * Test helper: a user signed in through the stand-in server's API (SMS code, login, device), with the
 * token and device id stored as the app stores them, and the start data loaded by the app's loader.
 */
final class SignedIn {
    /**
     * The phone is stored without a plus; only the otp request below adds "+", while the SMS
     * lookup and login use it bare.
     */
    static final String PHONE = "79990001313";

    private SignedIn() {
    }

    static StubServer server() throws Exception {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "ag.a24h.com.squareup.picasso");
        // Port 0 lets the server take a free port, which port() reports for the SMS path outside
        // apiBase.
        StubServer server = StubServer.start(0);
        DataSource.getTransport().setApi(server.apiBase());
        return server;
    }

    /** Signs the phone in, stores token and device the way the app does, and loads the start data. */
    static void signIn(StubServer server, String... paidPackets) throws Exception {
        String base = server.apiBase();
        post(base + "auth/otps", "{\"phone\":\"+" + PHONE + "\"}");
        String code = get("http://127.0.0.1:" + server.port() + "/stub/sms?phone=" + PHONE).get("code").getAsString();
        String token = post(base + "auth/login", "{\"login\":\"" + PHONE + "\",\"code\":\"" + code + "\"}").get("access_token").getAsString();
        String device = post(base + "users/self/devices?access_token=" + token, "{\"serial\":\"test-tv\",\"name\":\"TV\"}").get("id").getAsString();
        String deviceToken = post(base + "auth/device", "{\"device_id\":\"" + device + "\"}").get("access_token").getAsString();
        // Packets are marked paid on the server before the loader runs, so the start data already
        // includes them.
        for (String id : paidPackets)
            server.state.byPhone(PHONE).paidPackets.add(id);
        Auth.setToken(deviceToken);
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", device);
        // One-element arrays let the callbacks set a flag, since lambdas and anonymous classes
        // capture only effectively final locals.
        boolean[] network = {false};
        NetworkManager.run(() -> network[0] = true);
        // This waits up to 10 s of real time; unlike the loader wait below, a timeout here is not
        // reported and loading starts anyway.
        for (long end = System.currentTimeMillis() + 10000; !network[0] && System.currentTimeMillis() < end; )
            settle(100);
        boolean[] done = {false};
        GlobalDataLoader.getInstance().start(new DataLoader.Loader() {
            @Override
            public void onLoad() {
                done[0] = true;
            }

            @Override
            public void onInfo(String message) {
            }

            @Override
            public void onError(int code, Message message) {
                // Throwing from the callback fails the test with the error code.
                throw new AssertionError("start data: " + code);
            }
        });
        for (long end = System.currentTimeMillis() + 10000; !done[0] && System.currentTimeMillis() < end; )
            settle(100);
        if (!done[0])
            throw new AssertionError("the start data did not load");
    }

    static void settle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            // Each pass moves the looper's virtual clock 50 ms, and the sleep gives the HTTP
            // threads real time, so settle(100) makes roughly four or five passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    static JsonObject get(String url) throws Exception {
        return call("GET", url, null);
    }

    static JsonObject post(String url, String body) throws Exception {
        return call("POST", url, body);
    }

    private static JsonObject call(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For status 400 and above the error stream is read, so an error body is still parsed as
        // JSON.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
