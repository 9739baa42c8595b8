/*
 * Stand-in for the entry point of the external player/ad SDK (not available to this build).
 * Written for this project from its Java caller, a24hApplication, which calls only init(context)
 * when R.bool.use_valvoro is set, and from the bundled Kotlin player files, which call getInstance()
 * and use it as a Context. It wraps the application context and nothing more; the SDK's own player
 * and ad services are not part of this build.
 */
package ru.welsavia.channelone.tv1player;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

public class ValvoroSDK extends ContextWrapper {
    private final static String TAG = ValvoroSDK.class.getSimpleName();

    private static ValvoroSDK instance = null;

    private ValvoroSDK(Context context) {
        super(context);
    }

    /**
     * Safe to call more than once; the first call wins.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new ValvoroSDK(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            Log.i(TAG, "init");
        }
    }

    /**
     * Null until init has run.
     */
    public static ValvoroSDK getInstance() {
        return instance;
    }
}
