/*
 * Stand-in for the Amlogic/DroidLogic SystemControlManager, a system service of Amlogic set-top
 * boxes that is not available here. Written for this project from its one caller (MiBoxWrapper),
 * with only the member it calls: there is no box whose system properties could be changed, so a
 * property set through it is only logged.
 */
package com.droidlogic.app;

import android.content.Context;
import android.util.Log;

public class SystemControlManager {
    private final static String TAG = SystemControlManager.class.getSimpleName();

    private final Context context;

    public SystemControlManager(Context context) {
        this.context = context;
    }

    public void setProperty(String key, String value) {
        Log.i(TAG, "setProperty: " + key + "=" + value + " (no system control service on this device)");
    }
}
