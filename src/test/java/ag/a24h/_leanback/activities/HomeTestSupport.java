/*
 * Shared steps for the activity tests. signIn makes the sign-in calls in order against a
 * StubServer; each callback sets a shared AtomicReference that await polls while the main looper
 * runs. startHome then builds the main activity and keeps its controller, which close destroys
 * after each test. press sends a key down and up to an activity or a dialog and moves the focus
 * itself for an arrow nobody used; settle runs the main looper in small steps; texts collects the
 * visible texts. The started controller and the statics reset by freshPresenters and RowSets.clear
 * outlive a test, so close and a fresh signIn keep the tests apart.
 */
package ag.a24h._leanback.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.common.tools.DataLoader;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalDataLoader;
import ag.system.ActivityManager;
import stubserver.StubServer;

/**
 * Signs in on the stand-in server the way the start screens do (otps, the SMS code, login, device check,
 * the first profile selected, the start data) and then starts the home activity.
 */
final class HomeTestSupport {
    private HomeTestSupport() {
    }

    /**
     * The controller of the last startHome; close destroys its activity and clears it, so a second
     * close does nothing.
     */
    private static org.robolectric.android.controller.ActivityController<? extends Activity> started;

    /** Closes the home activity of the last start, so its fragments leave the bus before the next test. */
    static void close() throws InterruptedException {
        if (started != null) {
            started.pause().stop().destroy();
            started = null;
            // A short settle lets work posted during the destroy run.
            settle(200);
        }
    }

    /**
     * Each round advances the main looper's clock by 50 ms and sleeps 20 ms of real time until ms
     * of wall-clock time have passed. For example, settle(1200) makes at most 60 rounds and so
     * advances the looper by up to 3 s, while background threads get real time during the sleeps.
     */
    static void settle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Waits until the step has reported (the flag is set) or fails after 10 s. */
    private static void await(AtomicReference<String> done, String what) throws InterruptedException {
        // Polls in settle(50) rounds so that callbacks posted to the main looper can run. Only
        // "ok" counts as success: any other text is the step's error, and null after 10 s is a
        // timeout.
        for (long end = System.currentTimeMillis() + 10000; done.get() == null && System.currentTimeMillis() < end; )
            settle(50);
        if (done.get() == null || !done.get().equals("ok"))
            throw new AssertionError(what + ": " + done.get());
    }

    /** Drops the presenters that the selectors keep in static fields, as a new process of the app starts without them. */
    private static void freshPresenters() {
        // Each pair names a class and a static field that is set to null; then
        // RowPresenterSelector's static presenters map is emptied. A missing class or field ends
        // in IllegalStateException.
        try {
            for (String[] f : new String[][]{
                    {"ag.a24h._leanback.presenters.selector.RowPresenterSelector", "rowPresenterSelector"},
                    {"ag.a24h._leanback.presenters.selector.CardPresenterSelector", "rowPresenter"},
                    {"ag.a24h._leanback.presenters.selector.CardVerticalPresenter", "rowPresenter"}}) {
                java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
            java.lang.reflect.Field map = Class.forName("ag.a24h._leanback.presenters.selector.RowPresenterSelector").getDeclaredField("presenters");
            map.setAccessible(true);
            ((java.util.Map<?, ?>) map.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void signIn(StubServer server) throws InterruptedException {
        freshPresenters();
        ag.a24h.api.RowSets.clear();   // no menu and no current page yet, as in a new process
        // Every API call of the sign-in and of the app goes to this test's server.
        DataSource.getTransport().setApi(server.apiBase());
        // The phone whose account the tests then look up in the server's state.
        String phone = "79990001122";
        AtomicReference<String> step = new AtomicReference<>();
        // Requests the one-time code; the server keeps it, and smsCode returns it for the login
        // below.
        Auth.otps(phone, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                step.set("ok");
            }

            @Override
            public void onError(int code, Message message) {
                step.set("otps " + code);
            }
        });
        await(step, "otps");
        // The flag is cleared before each step, so await sees only that step's report.
        step.set(null);
        Auth.loginAll(phone, server.smsCode(phone), new Auth.accessToken() {
            @Override
            public void onLoad(Auth.Token token) {
                step.set("ok");
            }

            @Override
            public void onError(int code, Message message) {
                step.set("login " + code);
            }
        });
        await(step, "login");
        step.set(null);
        // The device check only reports success; if its callback never runs, await fails after 10
        // s.
        Device.deviceCheck(() -> step.set("ok"));
        await(step, "device");
        step.set(null);
        // Selects the first profile of the list; the chosen profile becomes Profiles.current
        // before the flag is set.
        Profiles.list(new Profiles.LoadProfiles() {
            @Override
            public void onLoad(Profiles[] profiles) {
                profiles[0].setProfile(new Profiles.LoadProfile() {
                    @Override
                    public void onLoad(Profiles result) {
                        Profiles.current = result;
                        step.set("ok");
                    }

                    @Override
                    public void onError(int code, Message message) {
                        step.set("select " + code);
                    }
                });
            }

            @Override
            public void onError(int code, Message message) {
                step.set("profiles " + code);
            }
        });
        await(step, "profile");
        step.set(null);
        // Loads the start data; onInfo messages are ignored, so only onLoad or onError ends the
        // step.
        GlobalDataLoader.getInstance().start(new DataLoader.Loader() {
            @Override
            public void onLoad() {
                step.set("ok");
            }

            @Override
            public void onInfo(String message) {
            }

            @Override
            public void onError(int code, Message message) {
                step.set("start data " + code);
            }
        });
        await(step, "start data");
        // Sign-in counts as done only once a user has been loaded.
        if (Users.user == null)
            throw new AssertionError("no user after sign-in");
    }

    /** A remote key as the window hands it on: to the activity, and an arrow nobody used moves the focus. */
    static void press(Activity activity, int code) throws InterruptedException {
        press(activity.getWindow(), activity::dispatchKeyEvent, code);
    }

    /** A remote key to a dialog in front. */
    static void press(android.app.Dialog dialog, int code) throws InterruptedException {
        press(dialog.getWindow(), dialog::dispatchKeyEvent, code);
    }

    /**
     * Sends ACTION_DOWN and ACTION_UP with the same time stamp. If neither was handled and the key
     * is an arrow, a focus search runs from the focused view in that direction and the found view
     * takes the focus. Other keys, such as centre or back, never move the focus here.
     */
    private static void press(android.view.Window window, java.util.function.Predicate<android.view.KeyEvent> target, int code) throws InterruptedException {
        long now = android.os.SystemClock.uptimeMillis();
        boolean handled = target.test(new android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_DOWN, code, 0));
        // |= keeps handled true if either event was consumed.
        handled |= target.test(new android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_UP, code, 0));
        // 0 marks the keys that are not arrows.
        int direction = code == android.view.KeyEvent.KEYCODE_DPAD_UP ? android.view.View.FOCUS_UP
                : code == android.view.KeyEvent.KEYCODE_DPAD_DOWN ? android.view.View.FOCUS_DOWN
                : code == android.view.KeyEvent.KEYCODE_DPAD_LEFT ? android.view.View.FOCUS_LEFT
                : code == android.view.KeyEvent.KEYCODE_DPAD_RIGHT ? android.view.View.FOCUS_RIGHT : 0;
        android.view.View focused = window.getDecorView().findFocus();
        if (!handled && direction != 0 && focused != null) {
            android.view.View next = focused.focusSearch(direction);
            if (next != null)
                next.requestFocus(direction);
        }
        // Every press settles for 1200 ms so that work started by the key can finish before the
        // next check.
        settle(1200);
    }

    /** The visible texts under a view. */
    static java.util.List<String> texts(android.view.View v) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // A hidden view adds nothing, not even from its children, and empty texts are skipped.
        if (!v.isShown())
            return out;
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0)
            out.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
        // Depth-first order: a view's own text comes before its children's.
        return out;
    }

    /** Signs in and starts ActivityManager.getMainActivity(), letting it open its first page. */
    static Activity startHome(StubServer server) throws InterruptedException {
        signIn(server);
        // The class from ActivityManager is narrowed to an Activity class for buildActivity.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) ActivityManager.getMainActivity();
        // setup takes the activity through create, start, resume and visible; the controller is
        // kept for close.
        started = Robolectric.buildActivity(main).setup();
        Activity activity = started.get();
        // Four seconds for the first page's loads.
        settle(4000);
        return activity;
    }
}
