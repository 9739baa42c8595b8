package ag.a24h;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ag.common.data.DataSource;
import ag.counters.TNSCounter;
import ag.counters.metrics.MetricsTransport;
import stubserver.StubServer;

/**
 * The program's start for a person: runs the app from the launcher activity that the manifest declares, with the
 * stand-in server on a free loopback port, and takes remote-control keys from -Dkeys ("DPAD_DOWN DPAD_CENTER BACK 5
 * text:abc long:DPAD_CENTER", long: holds the key down past the long-press timeout). -Dintent starts with an intent URI instead (deep links; only an activity the manifest exports, as on a device); -Dserver=off leaves the server
 * stopped. -Dphone=79990000001 starts signed in as that phone (StandSignIn), -Dprofiles="Дети:child,Гости" adds
 * profiles to that account first (adult unless ":child"), -Dlocked=profile turns on
 * that parental lock of the box; with -Dintent as well, the device sign-in of the launcher
 * is made before that screen starts (e.g. the launcher's preview entry, ag.a24h/.PreviewActivity). After the start and after each key it prints the activity, the open dialogs, the focused view and the
 * visible texts, and saves the screen as target/screens/NN-key.png. Left out of the normal test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class StartRunner {
    private final List<Activity> stack = new ArrayList<>();
    /** Activity started for a result -> {the activity that started it, the intent}. */
    private final java.util.Map<Activity, Object[]> callers = new java.util.HashMap<>();
    private int step = 0;
    private static StubServer server;

    /** Before the application is created, so the counters of its start-up reach the server as well. */
    @org.junit.BeforeClass
    public static void startServer() throws Exception {
        server = "off".equals(System.getProperty("server")) ? null : StubServer.start(0);
        if (server != null) {
            MetricsTransport.setMetricsUrl(server.metricsBase());
            TNSCounter.setUrl(server.metricsBase() + "tns/");
        }
    }

    @Test
    public void run() throws Exception {
        installProviders();
        // a TV is driven by its remote: the window is never in touch mode, so focusable views take the focus
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        if (server != null)
            DataSource.getTransport().setApi(server.apiBase());
        try {
            if (server != null && !System.getProperty("phone", "").isEmpty()) {
                String token = StandSignIn.signIn(server, System.getProperty("phone"));
                for (String p : System.getProperty("profiles", "").split(","))
                    if (!p.trim().isEmpty())
                        StandSignIn.addProfile(server, token, p.split(":")[0].trim(), !p.endsWith(":child"));
                for (String key : System.getProperty("locked", "").split(","))
                    if (!key.trim().isEmpty())
                        StandSignIn.lock(server, token, key.trim());
                if (!System.getProperty("intent", "").isEmpty())
                    StandSignIn.authorize();
            }
            String uri = System.getProperty("intent", "");
            Intent intent = uri.isEmpty() ? launcherIntent() : Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            if (intent.getComponent() == null)
                intent.setComponent(launcherIntent().getComponent());
            // as on a device, another app's intent reaches only what the manifest exports
            if (!RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).exported)
                throw new IllegalArgumentException(intent.getComponent().getClassName() + " is not exported: no user's system can start it");
            start(intent);
            settle(3000);
            show("start");
            for (String key : System.getProperty("keys", "").trim().split("[\\s,]+")) {
                if (key.isEmpty())
                    continue;
                if (key.startsWith("text:")) {
                    for (char c : key.substring(5).toCharArray())
                        press(KeyEvent.keyCodeFromString("KEYCODE_" + (c == ' ' ? "SPACE" : String.valueOf(c).toUpperCase())));
                } else if (key.startsWith("long:")) {
                    press(KeyEvent.keyCodeFromString("KEYCODE_" + key.substring(5)), true);
                } else {
                    press(KeyEvent.keyCodeFromString("KEYCODE_" + key));
                }
                settle(1500);
                show(key);
            }
        } finally {
            if (server != null) {
                if (!stack.isEmpty())
                    settle(500);
                System.out.println("metrics: " + metricsPages(server));
                server.stop();
            }
        }
    }

    /**
     * Creates the content providers the manifest declares, as the system does before the application starts
     * (Robolectric leaves them out): Picasso's takes its context from its provider.
     */
    static void installProviders() throws Exception {
        android.content.pm.PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS);
        if (info.providers == null)
            return;
        for (android.content.pm.ProviderInfo p : info.providers) {
            @SuppressWarnings("unchecked")
            Class<? extends android.content.ContentProvider> cls = (Class<? extends android.content.ContentProvider>) Class.forName(p.name);
            Robolectric.buildContentProvider(cls).create(p);
        }
    }

    /** The pages and events the metrics record holds, in order: "page:event" for each event, the path for the rest. */
    @SuppressWarnings("unchecked")
    private static String metricsPages(StubServer server) {
        List<String> out = new ArrayList<>();
        synchronized (server.state.metrics) {
            for (Object o : server.state.metrics) {
                java.util.Map<String, Object> m = (java.util.Map<String, Object>) o;
                java.util.Map<String, String> q = (java.util.Map<String, String>) m.get("query");
                out.add("event".equals(m.get("path")) ? q.get("p") + ":" + q.get("t") : String.valueOf(m.get("path")));
            }
        }
        return String.join(" ", out);
    }

    private Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty())
            throw new IllegalStateException("the manifest declares no launcher activity");
        return main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("-> start " + cls.getName());
        stack.add(Robolectric.buildActivity(cls, intent).setup().get());
    }

    private Activity top() {
        return stack.get(stack.size() - 1);
    }

    /** Runs the main looper for about ms of real time (virtual time runs with it), following the activities that start or finish. */
    private void settle(long ms) throws Exception {
        long end = SystemClock.uptimeMillis();
        long realEnd = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < realEnd) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            Activity caller = top();
            org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(caller).peekNextStartedActivityForResult();
            Intent next = shadowOf(caller).getNextStartedActivity();
            if (next == null)
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
                if (forResult != null && forResult.intent.filterEquals(next))
                    callers.put(top(), new Object[]{caller, next});
            }
            while (stack.size() > 1 && top().isFinishing()) {
                Activity done = stack.remove(stack.size() - 1);
                // a screen started for a result hands it to the one that started it, as the system does
                Object[] c = callers.remove(done);
                if (c != null && !((Activity) c[0]).isFinishing())
                    shadowOf((Activity) c[0]).receiveResult((Intent) c[1], shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
        }
    }

    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                shown.add(d);
        return shown;
    }

    /** Dispatches the key as the window would, with the focus move that ViewRootImpl makes for an arrow nobody handled. */
    private void press(int code) {
        press(code, false);
    }

    /** With hold, the key stays down for longer than the long-press timeout before it is released. */
    private void press(int code, boolean hold) {
        List<Dialog> shown = dialogs();
        Dialog dialog = shown.isEmpty() ? null : shown.get(shown.size() - 1);
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0);
        KeyEvent up = new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0);
        boolean handled = dialog != null ? dialog.dispatchKeyEvent(down) : top().dispatchKeyEvent(down);
        if (hold)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 200));
        handled |= dialog != null ? dialog.dispatchKeyEvent(up) : top().dispatchKeyEvent(up);
        if (!handled)
            moveFocus(dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView(), code);
    }

    /** The focus move that ViewRootImpl makes in the window under root for an arrow key nobody handled. */
    public static void moveFocus(View root, int code) {
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        if (direction == 0)
            return;
        View focused = root.findFocus();
        View next = focused != null ? focused.focusSearch(direction) : root.focusSearch(direction);
        if (next != null)
            next.requestFocus(direction);
    }

    private void show(String key) throws Exception {
        step++;
        Activity a = top();
        System.out.println("==== " + step + " [" + key + "] activity: " + a.getClass().getName() + (a.isFinishing() ? " (finishing)" : ""));
        for (Dialog d : dialogs())
            System.out.println("  dialog: " + d.getClass().getName() + " " + texts(d.getWindow().getDecorView()));
        View focus = a.getWindow().getDecorView().findFocus();
        for (Dialog d : dialogs())
            if (d.getWindow().getDecorView().findFocus() != null)
                focus = d.getWindow().getDecorView().findFocus();
        System.out.println("  focus: " + describe(focus));
        System.out.println("  texts: " + texts(a.getWindow().getDecorView()));
        View root = a.getWindow().getDecorView();
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        root.draw(canvas);
        for (Dialog d : dialogs()) {
            View v = d.getWindow().getDecorView();
            canvas.save();
            canvas.translate((w - v.getWidth()) / 2f, (h - v.getHeight()) / 2f);
            v.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", step, key.replaceAll("[^A-Za-z0-9_]", "_")));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screen: " + png.getPath());
    }

    private static String describe(View v) {
        if (v == null)
            return "none";
        String id = "";
        try {
            id = v.getId() == View.NO_ID ? "" : "#" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            id = "#" + v.getId();
        }
        return v.getClass().getSimpleName() + id + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : " " + texts(v));
    }

    /** The visible texts under a view, in layout order (the settings tests read them too). */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString().replace('\n', ' '));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}
