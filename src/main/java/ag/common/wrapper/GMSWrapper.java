package ag.common.wrapper;

import ag.common.tools.WinTools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Whether Google Play services is on the device, read from the package manager (the GMS client
 * library is not used).
 */
public class GMSWrapper extends Wrapper {
    private final static String TAG = GMSWrapper.class.getSimpleName();

    private final static String GMS_PACKAGE = "com.google.android.gms";

    /**
     * True when the Google Play services package is installed and enabled.
     */
    public static boolean gmsServer() {
        Context context = WinTools.getContext();
        if (context == null) return false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            boolean enabled = info.applicationInfo == null || info.applicationInfo.enabled;
            Log.i(TAG, "gms version: " + info.versionName + " enabled: " + enabled);
            return enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }
}
