/*
 * Compares the user's stored UTC offset with the device's raw time zone offset and shows a time
 * zone dialog when they differ, running the given runnable once that dialog is dismissed.
 */
package ag.a24h.Managers;

import ag.a24h.api.Users;
import ag.a24h.dialog.TimeZoneDialog;
import ag.common.tools.WinTools;

import android.util.Log;

import java.util.TimeZone;

public class TimeZoneManger  extends Manager  {
    private static final String TAG = TimeZoneManger.class.getSimpleName();

    /**
     * Returns true only when the dialog path was taken; runnable then runs on dismiss, or at once
     * if the dialog throws. On false runnable is not run and the caller must continue itself.
     */
    public static boolean checkTimeZone(Runnable runnable) {
        if (Users.user != null && Users.user.timezone != null) {
            // Seconds in a day; with a skew of a day or more between the server timestamp and the
            // device clock, no dialog is shown.
            long hour = 24 * 60 * 60;
            long checkDiff = Users.network.timestamp - System.currentTimeMillis() / 1000;
            Log.i(TAG," checkDiff:" + checkDiff );
            if (Math.abs(checkDiff) < hour) {
                TimeZone timeZone = TimeZone.getDefault();
                Log.i(TAG," user timezone:" + Users.user.timezone_utcoffset +
                        " device offset: " + timeZone.getRawOffset() / 1000);
                // getRawOffset is in milliseconds and ignores daylight saving, so UTC+3 gives
                // 10800000 / 1000 = 10800, compared against timezone_utcoffset in the same units.
                if (Users.user.timezone_utcoffset != timeZone.getRawOffset() / 1000) {
                    try {
                        TimeZoneDialog timeZoneDialog = new TimeZoneDialog(WinTools.getActivity());
                        timeZoneDialog.setOnDismissListener(dialogInterface -> runnable.run());
                        timeZoneDialog.show();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        runnable.run();
                    }
                    return true;
                }
            }
        }
        return false;
    }
}
