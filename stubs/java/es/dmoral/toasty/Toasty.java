/*
 * Stand-in for the Toasty toast library, which no package registry serves. A small replacement
 * written for this project from its callers: it has only the members the app calls
 * (info, error, Config) and shows plain android.widget.Toast messages. Font and text size from
 * Config are applied when the toast still has its default text view.
 */
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {
    private final static String TAG = Toasty.class.getSimpleName();

    private static Typeface typeface = null;
    private static int textSize = -1;
    private static boolean tintIcon = false;

    private Toasty() {
    }

    public static Toast info(Context context, CharSequence message) {
        return info(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        Log.i(TAG, "info: " + message);
        return make(context, message, duration);
    }

    public static Toast error(Context context, CharSequence message) {
        return error(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        Log.i(TAG, "error: " + message);
        return make(context, message, duration);
    }

    /**
     * duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
     */
    private static Toast make(Context context, CharSequence message, int duration) {
        Toast toast = Toast.makeText(context, message, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        View view = toast.getView();
        if (view != null) {
            TextView text = view.findViewById(android.R.id.message);
            if (text != null) {
                if (typeface != null) text.setTypeface(typeface);
                if (textSize > 0) text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }
        }
        return toast;
    }

    /**
     * Look of later toasts. The setters collect values and apply() makes them current.
     */
    public static class Config {
        private Typeface typeface = Toasty.typeface;
        private int textSize = Toasty.textSize;
        private boolean tintIcon = Toasty.tintIcon;

        private Config() {
        }

        public static Config getInstance() {
            return new Config();
        }

        public Config setToastTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Config setTextSize(int sizeInSp) {
            this.textSize = sizeInSp;
            return this;
        }

        /**
         * Kept for the callers; plain toasts have no icon to tint.
         */
        public Config tintIcon(boolean tintIcon) {
            this.tintIcon = tintIcon;
            return this;
        }

        public void apply() {
            Toasty.typeface = typeface;
            Toasty.textSize = textSize;
            Toasty.tintIcon = tintIcon;
        }
    }
}
