package ag.common.tools;

import ag.common.wrapper.SberWrapper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.Locale;

/**
 * Device and platform switches: which vendor box the app runs on.
 */
public class Vendor {
    private final static String TAG = Vendor.class.getSimpleName();

    private static Boolean sber;
    private static Boolean fixAC3;

    public static String getManufactory() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND == null ? "" : Build.BRAND;
    }

    private static boolean has(String value, String part) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(part);
    }

    /**
     * 0 when the device isn't a Xiaomi one; 1 other Xiaomi device, 2 Mi Box, 3 Mi TV (the TV
     * sets with the PatchWall launcher).
     */
    public static int isXiaomi() {
        if (!has(getManufactory(), "xiaomi") && !has(getBrand(), "xiaomi")) return 0;
        String model = getModel().toLowerCase(Locale.ROOT);
        if (model.contains("mitv") || model.contains("mi tv")) return 3;
        if (model.contains("mibox") || model.contains("mi box")) return 2;
        return 1;
    }

    /**
     * A Sber device (SberBox, SaluteTV...); checked once.
     */
    public static boolean isSberValue() {
        if (sber == null) {
            try {
                sber = SberWrapper.isSber();
            } catch (LinkageError | RuntimeException e) {
                e.printStackTrace();
                sber = false;
            }
        }
        return sber;
    }

    public static boolean isWildRed() {
        return has(getManufactory(), "wildred") || has(getBrand(), "wildred")
                || has(getManufactory(), "wild red") || has(getModel(), "wildred");
    }

    public static boolean isYandex() {
        return has(getManufactory(), "yandex") || has(getBrand(), "yandex") || has(getModel(), "yndx");
    }

    /**
     * True when the device has no AC3 decoder, so AC3 tracks are not switched to.
     */
    public static boolean fixAC3() {
        if (fixAC3 == null) {
            boolean decoder = false;
            try {
                for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                    if (info.isEncoder()) continue;
                    for (String type : info.getSupportedTypes()) {
                        if ("audio/ac3".equalsIgnoreCase(type) || "audio/eac3".equalsIgnoreCase(type)) decoder = true;
                    }
                }
            } catch (RuntimeException | LinkageError e) {
                e.printStackTrace();
            }
            fixAC3 = !decoder;
        }
        return fixAC3;
    }

    /**
     * A stable id of the device: the hardware serial when the system gives it, otherwise the
     * ANDROID_ID of the app.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getSerials() {
        String serial = null;
        try {
            serial = Build.SERIAL;
        } catch (SecurityException e) {
            Log.i(TAG, "serial: " + e.getMessage());
        }
        if (serial == null || serial.isEmpty() || Build.UNKNOWN.equalsIgnoreCase(serial)) {
            Context context = WinTools.getContext();
            if (context != null) {
                serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        return serial == null ? "" : serial;
    }
}
