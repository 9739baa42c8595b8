package ag.a24h;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.Device;
import ag.common.tools.GlobalVar;
import stubserver.StubServer;

/**
 * A signed-in box for tests and the start runner: signs in on the stand-in server through its API (auth/otps, the
 * code from GET /stub/sms, auth/login), sets the account's time zone to the box's, registers this box as a device and stores the device id and the token the way
 * the app stores them (prefs device_id_24h and token), so the app's own start authorizes the device.
 */
public final class StandSignIn {
    private StandSignIn() {
    }

    /** Returns the account's token. */
    public static String signIn(StubServer server, String phone) throws Exception {
        String base = "http://127.0.0.1:" + server.port() + "/";
        call("POST", base + "v2/auth/otps", "{\"phone\":\"" + phone + "\"}", null);
        String code = call("GET", base + "stub/sms?phone=" + phone, null, null).get("code").getAsString();
        String token = call("POST", base + "v2/auth/login", "{\"login\":\"" + phone + "\",\"code\":\"" + code + "\"}", null)
                .get("access_token").getAsString();
        JsonObject device = call("POST", base + "v2/users/self/devices", "{\"serial\":\"" + Device.getUniqueID() + "\",\"name\":\"Стенд\"}", token);
        // the account's time zone is the box's, so the start asks no time-zone question
        call("PATCH", base + "v2/users/self", "{\"timezone\":\"" + java.util.TimeZone.getDefault().getID() + "\"}", token);
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", device.get("id").getAsString());
        GlobalVar.GlobalVars().setPrefStr("token", token);
        return token;
    }

    /**
     * What the launcher's sign-in leaves for the next screens, for a screen started directly: Users.network, the
     * device token and Device.device (auth/device, as AuthManager.auth), and Users.user (users/self). Runs the main
     * looper until it is done.
     */
    public static boolean authorize() throws InterruptedException {
        boolean[] done = {false, false};
        ag.a24h.api.Users.network = null;
        ag.a24h.api.Users.network(null);
        Auth.device(GlobalVar.GlobalVars().getPrefStr("device_id_24h", ""), new Auth.accessToken() {
            @Override
            public void onLoad(Auth.Token token) {
                Device.device = token.device;
                Users.self(new Users.UserLoad() {
                    @Override
                    public void onLoad(Users user) {
                        done[0] = done[1] = true;
                    }

                    @Override
                    public void onError(int code, Message error) {
                        done[0] = true;
                    }
                });
            }

            @Override
            public void onError(int code, Message error) {
                done[0] = true;
            }
        });
        for (long end = System.currentTimeMillis() + 10000; (!done[0] || Users.network == null) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return done[1] && Users.network != null;
    }

    /** Turns on a parental lock of this box on the server (e.g. "profile": adult profiles ask for the PIN). */
    public static void lock(StubServer server, String token, String key) throws Exception {
        call("PATCH", "http://127.0.0.1:" + server.port() + "/v2/users/self/devices/" + GlobalVar.GlobalVars().getPrefStr("device_id_24h", ""),
                "{\"parental_settings\":{\"" + key + "\":true}}", token);
    }

    /** Adds a profile to the signed-in account through the API; returns its id. */
    public static String addProfile(StubServer server, String token, String name, boolean adult) throws Exception {
        return call("POST", "http://127.0.0.1:" + server.port() + "/v2/users/self/profiles",
                "{\"name\":\"" + name + "\",\"avatar_id\":2,\"is_adult\":" + adult + "}", token).get("id").getAsString();
    }

    static JsonObject call(String method, String url, String body, String token) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null)
            b.header("Authorization", "Bearer " + token);
        HttpResponse<String> r = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() >= 400)
            throw new IllegalStateException(method + " " + url + " -> " + r.statusCode() + " " + r.body());
        return r.body().isEmpty() ? new JsonObject() : JsonParser.parseString(r.body()).getAsJsonObject();
    }
}
