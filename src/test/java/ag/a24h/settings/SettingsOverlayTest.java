/*
 * Drives the settings overlay the way a remote does. A Host activity gets "showSettings", and
 * openAndPress walks the menu with DPAD keys until the focused item has the wanted title, then
 * sends the remaining keys, each followed by real-time settling. Before each test a StubServer is
 * started and the app transport pointed at it. Unless the test name starts with "guest", a phone
 * account is then signed in through plain HTTP calls and the app's own loaders. Results are read
 * from the top shown dialog, app preferences and server.state, and the static helpers are shared
 * with Settings2ActivityTest.
 */
package ag.a24h.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ag.a24h.R;
import ag.a24h._leanback.common.CommonV3Activity;
import ag.a24h._leanback.dialog.SettingsDialog;
import ag.a24h.api.models.Stream;
import ag.a24h.dialog.AgreementDialog;
import ag.a24h.dialog.AlertImageDialog;
import ag.a24h.dialog.PromoCodeDialog;
import ag.a24h.widgets.keyboard.KeyType;
import ag.a24h.widgets.keyboard.KeyView;
import ag.common.data.HTTPTransport;
import ag.common.tools.GlobalVar;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.common.data.DataSource;
import stubserver.StubServer;

/** The settings overlay (SettingsDialog over the main screen) with a signed-in account of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class SettingsOverlayTest {
    private StubServer server;

    /** The overlay's host as the main screen is: a CommonV3Activity, here without the home rows. */
    public static class Host extends CommonV3Activity {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            // An AppCompat theme is set before super.onCreate, because AppCompat views need one.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
            // An empty FrameLayout is the content, so only the overlay has anything to focus.
            setContentView(new android.widget.FrameLayout(this));
        }
    }

    @Before
    public void setUp() throws Exception {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        // a device creates the manifest's providers at the start; Robolectric only on first use
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "ag.a24h.com.squareup.picasso");
        server = StubServer.start(0);
        DataSource.getTransport().setApi(server.apiBase());
        // Tests whose names start with "guest" begin signed out and sign in as a guest themselves.
        if (!name.getMethodName().startsWith("guest"))
            signIn(server, "79990000001");
    }

    @org.junit.Rule
    public final org.junit.rules.TestName name = new org.junit.rules.TestName();

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    /**
     * Runs the main looper in 50 ms steps of its clock and sleeps 20 ms of real time between
     * steps, so that replies from background threads can arrive. The loop ends once ms of wall
     * time pass, so settle(1000) makes at most 50 steps.
     */
    static void settle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * Sends a raw request outside the app's transport. For status 400 or above it reads the error
     * stream, so an error body is returned as JSON too; a body that is not a JSON object fails
     * parsing.
     */
    static JsonObject http(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Signs in through the stand-in server's API and stores the token as the app does, then loads the user. */
    static void signIn(StubServer server, String phone) throws Exception {
        String base = server.apiBase();
        // Keeps the base up to and including the slash before "v2/", where the server's stub/sms
        // endpoint is reached.
        String root = base.substring(0, base.indexOf("/v2/") + 1);
        // The code is requested and then read back from stub/sms instead of arriving by SMS; the
        // phone gets a "+" here but not in the login.
        http("POST", base + "auth/otps", "{\"phone\":\"+" + phone + "\"}");
        String code = http("GET", root + "stub/sms?phone=" + phone, null).get("code").getAsString();
        start(http("POST", base + "auth/login", "{\"login\":\"" + phone + "\",\"code\":\"" + code + "\"}").get("access_token").getAsString());
    }

    /** A guest account made and signed in through the API, as the start makes one for a new device. */
    static void signInGuest(StubServer server) throws Exception {
        // Creates the account first, then logs in with the same login and password.
        http("POST", server.apiBase() + "users", "{\"login\":\"guest-tv\",\"password\":\"pw\"}");
        start(http("POST", server.apiBase() + "auth/login", "{\"login\":\"guest-tv\",\"password\":\"pw\"}").get("access_token").getAsString());
    }

    /**
     * Stores the token, then loads the network settings, registers the device and loads the user,
     * in that order. Each step waits up to 100 rounds of settle(50), and a success or error
     * callback only ends the wait. The asserts then require both a device and a user.
     */
    private static void start(String token) throws Exception {
        Auth.setToken(token);
        final boolean[] net = {false};
        Users.network(new Users.NetworkLoad() {
            @Override
            public void onLoad(Users.Network network) {
                net[0] = true;
            }

            @Override
            public void onError(int code, Message message) {
                net[0] = true;
            }
        });
        for (int i = 0; i < 100 && !net[0]; i++)
            settle(50);
        final boolean[] device = {false};
        ag.a24h.api.Device.deviceCheck(() -> device[0] = true);
        for (int i = 0; i < 100 && !device[0]; i++)
            settle(50);
        assertNotNull("the device is registered", ag.a24h.api.Device.device);
        final boolean[] done = {false};
        Users.self(new Users.UserLoad() {
            @Override
            public void onLoad(Users data) {
                done[0] = true;
            }

            @Override
            public void onError(int code, Message message) {
                done[0] = true;
            }
        });
        for (int i = 0; i < 100 && !done[0]; i++)
            settle(50);
        assertNotNull("signed in", Users.user);
    }

    /**
     * The last dialog in getShownDialogs that is still showing is taken as the top, or null when
     * none shows.
     */
    static Dialog topDialog() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                top = d;
        return top;
    }

    static List<String> texts(View v) {
        return ag.a24h.StartRunner.texts(v);
    }

    /** A remote key as the window gives it: to the dialog, then an arrow nobody took moves the focus. */
    static void press(Dialog d, int code) throws InterruptedException {
        // handled records whether either the press or the release was consumed.
        boolean handled = d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // the release goes to the window that has the focus by then (a dialog the press opened)
        d = topDialog() != null ? topDialog() : d;
        handled |= d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Only the four arrows map to a focus direction; any other key gives 0 and never moves
        // focus here.
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = d.getCurrentFocus();
        // If focusSearch finds no view in that direction, focus stays where it is.
        if (!handled && direction != 0 && focused != null) {
            View next = focused.focusSearch(direction);
            if (next != null)
                next.requestFocus(direction);
        }
        // 600 ms lets the key's effects, such as a new dialog or a request, complete.
        settle(600);
    }

    private Host host;

    /**
     * Opens the overlay as "showSettings" does, moves down the menu to the item of that title, then presses the keys;
     * returns the dialog on top.
     */
    private Dialog openAndPress(String item, String keys) throws Exception {
        // Kept in the host field so that promo can send keyboard input to the same activity.
        host = Robolectric.buildActivity(Host.class).setup().get();
        settle(1000);
        host.action("showSettings", 0);
        settle(1500);
        Dialog d = topDialog();
        assertTrue("the settings overlay is open", d instanceof SettingsDialog);
        // At most 12 DOWN presses are made, and the assert after the loop fails if the item was
        // not reached.
        for (int i = 0; i < 12 && !texts(d.getCurrentFocus()).contains(item); i++)
            press(d, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(item + " in the menu", texts(d.getCurrentFocus()).contains(item));
        // Keys are space-separated names without the KEYCODE_ prefix, and an empty string sends
        // none. The top dialog is taken again after each key, because a key may open a new one.
        for (String k : keys.trim().split(" +")) {
            if (k.isEmpty())
                continue;
            press(d, KeyEvent.keyCodeFromString("KEYCODE_" + k));
            d = topDialog();
        }
        return d;
    }

    @Test
    public void generalStreamQualityChosenIsKeptAndShown() throws Exception {
        // general pane: right to its rows, down to stream quality, right to its values, down to the second, enter
        Dialog d = openAndPress("Основные", "DPAD_RIGHT DPAD_DOWN DPAD_RIGHT DPAD_DOWN DPAD_CENTER");
        // Choosing the second value stores stream type 2.
        assertEquals("kept", 2, Stream.StreamType.currentType());
        List<String> t = texts(d.getWindow().getDecorView());
        // The value is read as the text that directly follows the row title in the window's text
        // order.
        assertEquals("the row shows the new value", "Сжатый поток", t.get(t.indexOf("Качество потока") + 1));
    }

    private String promo(String code) throws Exception {
        // the promo code item, right to its button, right again opens the keyboard dialog
        Dialog d = openAndPress("Промокод", "DPAD_RIGHT DPAD_RIGHT");
        assertTrue(String.valueOf(d), d instanceof PromoCodeDialog);
        for (char c : code.toCharArray())
            host.action("inputKey", 0, new KeyView(String.valueOf(c).toLowerCase(), 0, KeyType.CHAR));
        settle(300);
        assertEquals(code, ((TextView) d.findViewById(R.id.value)).getText().toString());
        d.findViewById(R.id.btnNext).performClick();
        settle(1500);
        Dialog alert = topDialog();
        assertTrue(String.valueOf(alert), alert instanceof AlertImageDialog);
        // Known and unknown codes both end in an AlertImageDialog, and its message is returned for
        // the test to judge.
        return ((TextView) alert.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void promoCodeKnownKeyIsActivated() throws Exception {
        String message = promo("stand30");
        // A known key must give a non-empty message other than the not-found text.
        assertTrue(message, message.length() > 0 && !message.contains("Промокод не найден"));
    }

    @Test
    public void promoCodeUnknownKeyShowsTheServerError() throws Exception {
        String message = promo("nosuchkey");
        assertEquals("Промокод не найден", message);
    }

    @Test
    public void signOutClearsTheSession() throws Exception {
        // the exit item, right to its button, enter
        Dialog d = openAndPress("Выйти", "DPAD_RIGHT");
        assertTrue(texts(d.getWindow().getDecorView()).toString(), d.getCurrentFocus() != null && d.getCurrentFocus().getId() == R.id.exit_button);
        press(d, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(500);
        // The "x" default means the token key must still exist with an empty value; a missing key
        // would read "x".
        assertEquals("", GlobalVar.GlobalVars().getPrefStr("token", "x"));
        // The transport's in-memory token must be cleared as well.
        assertEquals(null, HTTPTransport.getToken());
    }

    @Test
    public void supportAgreementShowsTheServerText() throws Exception {
        // support: right to its rows, down to the agreement, enter
        Dialog d = openAndPress("Поддержка", "DPAD_RIGHT DPAD_DOWN DPAD_CENTER");
        settle(1000);
        d = topDialog();
        assertTrue(String.valueOf(d), d instanceof AgreementDialog);
        String all = texts(d.getWindow().getDecorView()).toString();
        assertTrue(all, all.contains("Это текст-заглушка стенда"));
    }

    @Test
    public void restrictionToggleAsksThePinAndSavesOnTheDevice() throws Exception {
        // restrictions: right to its rows, down to parental control, right to its toggles, enter on the first (profiles)
        Dialog d = openAndPress("Ограничения", "DPAD_RIGHT DPAD_DOWN DPAD_RIGHT DPAD_CENTER");
        // The class is matched by name prefix, so any dialog class starting with "Password"
        // passes.
        assertTrue(String.valueOf(d), d.getClass().getSimpleName().startsWith("Password"));
        assertFalse("nothing saved before the PIN", ag.a24h.api.models.settings.ParentalSettings.profileAccess());
        // Four 0 presses enter the PIN, and the dialog closing shows it was accepted.
        for (int i = 0; i < 4; i++)
            press(d, KeyEvent.KEYCODE_0);
        settle(1000);
        assertFalse("the PIN dialog closes", d.isShowing());
        assertTrue(ag.a24h.api.models.settings.ParentalSettings.profileAccess());
        // The setting must reach the server as the first device's parental "profile" flag.
        assertTrue(server.state.byPhone("79990000001").devices.get(0).parental.get("profile").getAsBoolean());
    }

    @Test
    public void supportSpeedTestMeasuresTheStandInDownload() throws Exception {
        Dialog d = openAndPress("Поддержка", "DPAD_RIGHT");
        // Up to 6 DOWN presses are made to reach the speed test row.
        for (int i = 0; i < 6 && !texts(d.getCurrentFocus()).contains("Тест скорости"); i++)
            press(d, KeyEvent.KEYCODE_DPAD_DOWN);
        press(d, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(2000);
        d = topDialog();
        assertTrue(String.valueOf(d), d instanceof ag.a24h.speedTest.SpeedTestDialog);
        String done = ((TextView) d.findViewById(R.id.description)).getText().toString();
        // The result text is parsed for the speed, accepting either decimal mark, e.g. "12,5"
        // becomes 12.5.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("Скорость загрузки: ([0-9.,]+) Мбит/с").matcher(done);
        assertTrue(done, m.find());
        assertTrue(done, Float.parseFloat(m.group(1).replace(',', '.')) > 0);
    }

    @Test
    public void subscriptionsPaneListsThePaidPacket() throws Exception {
        // test code alone makes the account paid; the pane reads it through Users.subscriptions
        server.state.byPhone("79990000001").paidPackets.add("3");
        // An empty key string opens the pane by focus alone, without pressing anything.
        Dialog d = openAndPress("Подписки", "");
        settle(1000);
        List<String> t = texts(d.getWindow().getDecorView());
        // Packet 3 must show its name and its monthly price.
        assertTrue(t.toString(), t.contains("Фильмы и сериалы") && t.contains("299 ₽/ мес."));
    }

    @Test
    public void paymentMethodsPaneListsTheStandInPayForms() throws Exception {
        Dialog d = openAndPress("Оплата", "DPAD_RIGHT");
        assertTrue(texts(d.getCurrentFocus()).toString(), texts(d.getCurrentFocus()).contains("Банковская карта"));
        press(d, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(texts(d.getCurrentFocus()).toString(), texts(d.getCurrentFocus()).contains("Оплата по QR-коду"));
    }

    @Test
    public void profilesPaneListsTheAccountProfiles() throws Exception {
        Dialog d = openAndPress("Профили", "DPAD_RIGHT");
        // The first profile row comes first, then the add-profile row below it, compared as text
        // lists.
        assertEquals("[Основной]", texts(d.getCurrentFocus()).toString());
        press(d, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("[Добавить профиль]", texts(d.getCurrentFocus()).toString());
    }

    @Test
    public void guestSignInOpensTheAuthDialog() throws Exception {
        // A guest sign-in works here because setUp skipped the phone sign-in for names starting
        // with "guest".
        signInGuest(server);
        assertTrue(Users.isGuest());
        Dialog d = openAndPress("Войти", "DPAD_RIGHT");
        // Right from the menu item must land on the pane's enter button.
        assertEquals(R.id.enter_button, d.getCurrentFocus().getId());
        press(d, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(1000);
        assertTrue(String.valueOf(topDialog()), topDialog() instanceof ag.a24h._leanback.dialog.AuthDialog);
    }
}
