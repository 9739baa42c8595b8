/*
 * Decides once per process whether the device looks rooted, from a test-keys build tag or any
 * listed su path that exists, and keeps that answer in a static field.
 */
package ag.a24h.Managers;

import android.os.Build;
import android.util.Log;

import java.io.File;

/**
 * Tells whether the box is rooted (an su binary or a test-keys build); shown with the DRM state.
 */
public class RootManager extends Manager {
    private static final String TAG = RootManager.class.getSimpleName();

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk"
    };

    /**
     * Null until the first state() call; after that it holds the cached answer.
     */
    private static Boolean state = null;

    public static boolean state() {
        if (state == null) {
            boolean root = Build.TAGS != null && Build.TAGS.contains("test-keys");
            for (String path : SU_PATHS) {
                try {
                    if (new File(path).exists()) {
                        root = true;
                        break;
                    }
                } catch (SecurityException e) {
                    // A path the process may not check is skipped and does not count as root.
                    e.printStackTrace();
                }
            }
            state = root;
            Log.i(TAG, "root: " + root);
        }
        return state;
    }
}
