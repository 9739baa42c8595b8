package ag.common.tools;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.Message;
import ag.a24h.common.EventsHandler;
import ag.common.models.JObject;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Global state of the application: the in-app event bus (action / runAction deliver
 * call(event, value, obj) to the frames of the current EventsActivity), the message banner
 * (error / info / hideError), the preference store and the scaling of the 1280x720 design units.
 */
public class GlobalVar {
    private final static String TAG = GlobalVar.class.getSimpleName();

    /** Width and height of the design grid that the layouts and the code are measured in. */
    private final static float DESIGN_WIDTH = 1280f;
    private final static float DESIGN_HEIGHT = 720f;

    private static GlobalVar self;

    private a24hApplication app;
    private SharedPreferences preferences;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private GlobalVar() {
    }

    public static GlobalVar GlobalVars() {
        if (self == null) {
            synchronized (GlobalVar.class) {
                if (self == null) self = new GlobalVar();
            }
        }
        return self;
    }

    // <editor-fold desc="application and activity">

    public a24hApplication app() {
        if (app == null) app = a24hApplication.getSelf();
        return app;
    }

    public void setApp(a24hApplication app) {
        this.app = app;
        // The preference file is opened again from the new context on the next access.
        preferences = null;
    }

    /**
     * The activity is kept by WinTools; dialogs and events go to it.
     */
    public void setActivity(Activity activity) {
        WinTools.setActivity(activity);
    }

    // </editor-fold>

    // <editor-fold desc="event bus">

    /**
     * Raises an event without an object.
     */
    public void action(String event, long value) {
        action(event, value, null);
    }

    /**
     * Raises an event on the bus: the current EventsActivity gets callMain(event, value, obj) on
     * the main thread and hands it to every registered frame.
     */
    public void action(final String event, final long value, final JObject obj) {
        runAction(event, value, obj);
    }

    /**
     * Delivers the event at once when called on the main thread, otherwise posts it there. With
     * no EventsActivity in front the event is dropped.
     */
    public void runAction(final String event, final long value, final JObject obj) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event, value, obj);
        } else {
            mainHandler.post(() -> deliver(event, value, obj));
        }
    }

    private void deliver(String event, long value, JObject obj) {
        EventsHandler handler = WinTools.getActivity();
        if (handler == null) {
            Log.i(TAG, "action skipped, no events activity: " + event);
            return;
        }
        try {
            handler.callMain(event, value, obj);
        } catch (IllegalStateException e) {
            // A frame that is being torn down may reject the event; the others already had it.
            Log.i(TAG, "action " + event + ": " + e.getMessage(), e);
        }
    }

    // </editor-fold>

    // <editor-fold desc="messages">

    /**
     * Shows an error banner. level: 1 network, 2 API, 3 playback, 4 auto-hiding message.
     */
    public void error(Message message, long level) {
        if (message == null) message = new Message(new Message.Error(""));
        Log.i(TAG, "error level:" + level + " " + (message.error != null ? message.error.message : ""));
        action("showAlertError", level, message);
    }

    /**
     * Shows an info banner that hides by itself.
     */
    public void info(Message message, long level) {
        if (message == null) return;
        Log.i(TAG, "info level:" + level + " " + (message.error != null ? message.error.message : ""));
        action("showAlertInfo", level, message);
    }

    public void hideError(long level) {
        action("hideAlertError", level);
    }

    // </editor-fold>

    // <editor-fold desc="preferences">

    private SharedPreferences prefs() {
        if (preferences == null) {
            Context context = app() != null ? app() : WinTools.getContext();
            if (context == null) return null;
            preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public String getPrefStr(String key) {
        return getPrefStr(key, "");
    }

    public String getPrefStr(String key, String def) {
        SharedPreferences p = prefs();
        if (p == null) return def;
        return p.getString(key, def);
    }

    public void setPrefStr(String key, String value) {
        SharedPreferences p = prefs();
        if (p != null) p.edit().putString(key, value).apply();
    }

    public boolean getPrefBoolean(String key) {
        return getPrefBoolean(key, false);
    }

    public boolean getPrefBoolean(String key, boolean def) {
        SharedPreferences p = prefs();
        if (p == null) return def;
        return p.getBoolean(key, def);
    }

    public void setPrefBoolean(String key, boolean value) {
        SharedPreferences p = prefs();
        if (p != null) p.edit().putBoolean(key, value).apply();
    }

    /**
     * True when the key has ever been stored.
     */
    public boolean isSetPrefBoolean(String key) {
        SharedPreferences p = prefs();
        return p != null && p.contains(key);
    }

    /**
     * Throws ClassCastException when the key holds another type; callers catch it.
     */
    public int getPrefInt(String key, int def) {
        SharedPreferences p = prefs();
        if (p == null) return def;
        return p.getInt(key, def);
    }

    public void setPrefInt(String key, int value) {
        SharedPreferences p = prefs();
        if (p != null) p.edit().putInt(key, value).apply();
    }

    public long getPrefLong(String key, long def) {
        SharedPreferences p = prefs();
        if (p == null) return def;
        return p.getLong(key, def);
    }

    public void setPrefLong(String key, long value) {
        SharedPreferences p = prefs();
        if (p != null) p.edit().putLong(key, value).apply();
    }

    /**
     * The stream transport from the "stream_list" preference, HLS when unset or unknown.
     */
    public VideoMods videoMode() {
        String mode = getPrefStr("stream_list", "");
        try {
            if (mode != null && !mode.isEmpty()) return VideoMods.valueOf(mode.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "videoMode unknown: " + mode);
        }
        return VideoMods.HLS;
    }

    // </editor-fold>

    // <editor-fold desc="screen">

    private static DisplayMetrics metrics() {
        Context context = WinTools.getContext();
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return res.getDisplayMetrics();
    }

    /**
     * Scale of the screen against the 1280x720 design grid. The smaller side ratio wins so that
     * a design fits both ways.
     */
    private static float scale() {
        DisplayMetrics dm = metrics();
        if (dm == null || dm.widthPixels <= 0 || dm.heightPixels <= 0) return 1f;
        int w = Math.max(dm.widthPixels, dm.heightPixels);
        int h = Math.min(dm.widthPixels, dm.heightPixels);
        return Math.min(w / DESIGN_WIDTH, h / DESIGN_HEIGHT);
    }

    public static int scaleVal(int value) {
        return Math.round(value * scale());
    }

    public static int scaleVal(float value) {
        return Math.round(value * scale());
    }

    /**
     * The current scale: on tv ten times the screen scale (10 = 1280x720, 15 = 1920x1080,
     * 30 = 3840x2160), on mobile the display density (2, 3, ...).
     */
    public static long getCurrentScale() {
        if ("android-mobile".equals(getApplicationType())) {
            return Math.round(metrics().density);
        }
        return Math.round(scale() * 10f);
    }

    public static String getApplicationType() {
        Context context = WinTools.getContext();
        try {
            if (context != null && context.getResources().getBoolean(R.bool.is_mobile))
                return "android-mobile";
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return "android-tv";
    }

    // </editor-fold>

    // <editor-fold desc="keys">

    public static boolean isBack(KeyEvent event) {
        if (event == null) return false;
        int code = event.getKeyCode();
        return code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE || code == KeyEvent.KEYCODE_BUTTON_B;
    }

    public static boolean isEnter(KeyEvent event) {
        if (event == null) return false;
        int code = event.getKeyCode();
        return code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_BUTTON_A
                || code == KeyEvent.KEYCODE_BUTTON_SELECT;
    }

    // </editor-fold>

    // <editor-fold desc="texts">

    /**
     * The number with the Russian word form that follows it: 1 час, 2 часа, 5 часов, 21 час.
     * Keys: hour, days, min, min4 (accusative: 1 минуту), sec, rub, months, years.
     */
    public static String decline(long n, String key) {
        String[] forms;
        switch (key == null ? "" : key) {
            case "hour": forms = new String[]{"час", "часа", "часов"}; break;
            case "days": forms = new String[]{"день", "дня", "дней"}; break;
            case "min": forms = new String[]{"минута", "минуты", "минут"}; break;
            case "min4": forms = new String[]{"минуту", "минуты", "минут"}; break;
            case "sec": forms = new String[]{"секунда", "секунды", "секунд"}; break;
            case "rub": forms = new String[]{"рубль", "рубля", "рублей"}; break;
            case "months": forms = new String[]{"месяц", "месяца", "месяцев"}; break;
            case "years": forms = new String[]{"год", "года", "лет"}; break;
            default: return String.valueOf(n);
        }
        return n + " " + forms[declineIndex(n)];
    }

    /**
     * 0 for 1, 21, 31...; 1 for 2-4, 22-24...; 2 for 0, 5-20, 25-30...
     */
    private static int declineIndex(long n) {
        long a = Math.abs(n) % 100;
        long b = a % 10;
        if (a >= 11 && a <= 19) return 2;
        if (b == 1) return 0;
        if (b >= 2 && b <= 4) return 1;
        return 2;
    }

    /**
     * Puts the characters of text into the places of mask marked with the place char, keeping the
     * other mask characters. When text is longer than the places, its last characters are used
     * (a leading country code is dropped); when shorter, the result ends after the last one put.
     * For example ("+7 (000) 000-00-00", "79161234567", '0') gives "+7 (916) 123-45-67".
     */
    public static String maskedText(String mask, String text, char place) {
        if (text == null) text = "";
        if (mask == null || mask.isEmpty()) return text;
        int places = 0;
        for (int i = 0; i < mask.length(); i++) if (mask.charAt(i) == place) places++;
        if (places == 0) return mask;
        if (text.length() > places) text = text.substring(text.length() - places);
        return fill(mask, text, place);
    }

    /**
     * The value typed so far shown in the mask, whose places are '0': ("+7 (000) 000-00-00",
     * "91612") gives "+7 (916) 12".
     */
    public static String maskedText2(String mask, String value) {
        if (value == null) value = "";
        if (mask == null || mask.isEmpty()) return value;
        return fill(mask, value, '0');
    }

    private static String fill(String mask, String text, char place) {
        StringBuilder out = new StringBuilder();
        int pos = 0;
        for (int i = 0; i < mask.length(); i++) {
            char m = mask.charAt(i);
            if (m == place) {
                if (pos >= text.length()) break;
                out.append(text.charAt(pos++));
            } else {
                // Fixed characters after the last put one are left out.
                if (pos >= text.length() && hasPlaceAfter(mask, i, place)) break;
                out.append(m);
            }
        }
        // Characters that don't fit the mask are added at the end.
        if (pos < text.length()) out.append(text.substring(pos));
        return out.toString();
    }

    private static boolean hasPlaceAfter(String mask, int from, char place) {
        return mask.indexOf(place, from) >= 0;
    }

    /**
     * A value shown to the user with a capital first letter ("русский" -> "Русский").
     */
    public static String showValue(String value) {
        if (value == null || value.isEmpty()) return "";
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    // </editor-fold>
}
