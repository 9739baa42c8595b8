/*
 * Stand-in for the Amlogic/DroidLogic SystemControlManager, a system service of Amlogic set-top
 * boxes that is not available here. Written for this project from its one caller (MiBoxWrapper):
 * there is no box whose system properties could be changed, so the properties set through it are
 * kept in this process only (getPropertyString reads them back, as the box's service does).
 */
package com.droidlogic.app;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemControlManager {
    private final static String TAG = SystemControlManager.class.getSimpleName();
    private final static Map<String, String> properties = new ConcurrentHashMap<>();

    private final Context context;

    public SystemControlManager(Context context) {
        this.context = context;
    }

    public void setProperty(String key, String value) {
        Log.i(TAG, "setProperty: " + key + "=" + value);
        properties.put(key, value);
    }

    public String getPropertyString(String key, String def) {
        String value = properties.get(key);
        return value == null ? def : value;
    }
}
