/*
 * Switches media.omx properties through SystemControlManager, and only when the device model is
 * exactly MIBOX3. initMiBox sets the display, single and stream modes to 1. restoreMiBox sets
 * single and stream back to 0 and leaves display mode at 1.
 */
package ag.common.wrapper;

import ag.common.tools.WinTools;

import android.os.Build;
import android.util.Log;

import com.droidlogic.app.SystemControlManager;

public class MiBoxWrapper extends Wrapper {
    private final static String TAG = "Wrapper";

    public static void initMiBox(){
        // Without a context nothing happens, because SystemControlManager is built from
        // WinTools.getContext().
        if (Build.MODEL.equals("MIBOX3") && WinTools.getContext()!=null) {
            Log.i(TAG, "initMiBox");
            SystemControlManager mSystemControl = new SystemControlManager(WinTools.getContext());
            mSystemControl.setProperty("media.omx.display_mode", "1");
            mSystemControl.setProperty("media.omx.single_mode", "1");
            mSystemControl.setProperty("media.omx.stream_mode", "1");
        }
    }

    public static void restoreMiBox(){
        if (Build.MODEL.equals("MIBOX3")) {
            Log.i(TAG, "restoreMiBox");
            if (WinTools.getContext()!=null) {
                SystemControlManager mSystemControl = new SystemControlManager(WinTools.getContext());
                mSystemControl.setProperty("media.omx.display_mode", "1");
                mSystemControl.setProperty("media.omx.single_mode", "0");
                mSystemControl.setProperty("media.omx.stream_mode", "0");
            }
        }
    }

}
