/*
 * Holds process-wide, mutable references to the activity classes the app opens, so other code can
 * look up which screen to launch instead of naming the class directly. Most references are public
 * static fields with defaults set when the class loads. The main and start activity also have
 * setter and getter pairs, and setting the start activity logs its name. A change here affects
 * every later lookup in the process.
 */
package ag.system;

import ag.a24h.Login2Activity;
import ag.a24h.PlayActivity;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.activities.ProfileActivity;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.v5.archive.MultiActivity;
import ag.a24h.v5.archive.SingleActivity;
import ag.a24h.v5.program.ProgramActivity;

import android.util.Log;

public class ActivityManager {
    private final static String TAG = ActivityManager.class.getSimpleName();

    /**
     * These three have no default and stay null until something assigns them.
     */
    public static Class<?> gridActivity;
    public static Class<?> contentCardActivity;
    public static Class<?> rowSetActivity;
    public static Class<?> settingsActivity = Settings2Activity.class;
    public static Class<?> playActivity = PlayActivity.class;
    public static Class<?> programActivity = ProgramActivity.class;
    public static Class<?> multiActivity = MultiActivity.class;
    public static Class<?> singleActivity = SingleActivity.class;

    public static Class<?> startActivity = Login2Activity.class;
    public static Class<?> deepActivity = Login2Activity.class;
    public static Class<?> profileActivity = ProfileActivity.class;
    public static void setMainActivity(Class<?> main_activity){
        mainActivity = main_activity;
    }

    protected static Class<?> mainActivity = MainActivity.class;
    public static Class<?> getMainActivity(){
        return mainActivity;
    }
    public static void setStartActivity(Class<?> activity){
        startActivity = activity;
        // The field is assigned before this line, so passing null stores null and then throws
        // NullPointerException here.
        Log.i(TAG, "startActivity: " + activity.getName());
    }
    public static Class<?> getStartActivity(){
        return startActivity;
    }
}
