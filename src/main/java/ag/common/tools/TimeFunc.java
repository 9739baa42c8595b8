package ag.common.tools;

import ag.a24h.api.Users;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats of the screens and logs, and the parsing of the server dates. The formatters are
 * made on each call (SimpleDateFormat isn't thread safe) in the device time zone.
 */
public class TimeFunc {
    private final static String TAG = TimeFunc.class.getSimpleName();

    private static final Locale RU = new Locale("ru");

    /** Formats the server sends dates in, tried in this order. */
    private static final String[] PARSE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
    };

    private static SimpleDateFormat format(String pattern) {
        return new SimpleDateFormat(pattern, RU);
    }

    /** 05.10.2023 14:30:00 */
    public static SimpleDateFormat fullDate() {
        return format("dd.MM.yyyy HH:mm:ss");
    }

    /** 5 октября 2023 */
    public static SimpleDateFormat dayHumanFormat() {
        return format("d MMMM yyyy");
    }

    /** 05.10.2023 */
    public static SimpleDateFormat dayFormatHuman2() {
        return format("dd.MM.yyyy");
    }

    /** четверг, 5 октября */
    public static SimpleDateFormat dayFormatHumanEPG() {
        return format("EEEE, d MMMM");
    }

    /** 14:30 */
    public static SimpleDateFormat timeShort() {
        return format("HH:mm");
    }

    /** 14:30:05 */
    public static SimpleDateFormat timeShort3() {
        return format("HH:mm:ss");
    }

    /** 14:30, the EPG start and end times. */
    public static SimpleDateFormat dataShort() {
        return format("HH:mm");
    }

    /** 2023-10-05 14:30:00 */
    public static SimpleDateFormat dateFormat() {
        return format("yyyy-MM-dd HH:mm:ss");
    }

    /** 2023-10-05, the key of an EPG day. */
    public static SimpleDateFormat sysDayFormat() {
        return format("yyyy-MM-dd");
    }

    /**
     * Parses a server date (ISO 8601 with or without zone, or "yyyy-MM-dd[ HH:mm:ss]"). An empty
     * or unreadable value gives the epoch, so formatting it never fails.
     */
    public static Date parse(String value) {
        if (value == null || value.isEmpty()) return new Date(0);
        for (String pattern : PARSE_FORMATS) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            if (pattern.endsWith("'Z'")) f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            try {
                return f.parse(value);
            } catch (ParseException | IllegalArgumentException ignored) {
            }
        }
        try {
            // A bare number is taken as seconds since the epoch.
            return new Date(Long.parseLong(value.trim()) * 1000L);
        } catch (NumberFormatException e) {
            Log.i(TAG, "parse: unknown date " + value);
        }
        return new Date(0);
    }

    /**
     * Seconds to take from a server timestamp so that the device-zone formatters show it in the
     * time zone of the account: device offset minus account offset, 0 without an account.
     */
    public static long gmt() {
        if (Users.user == null || Users.user.timezone == null) return 0;
        long device = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L;
        long account = TimeZone.getTimeZone(Users.user.timezone).getOffset(System.currentTimeMillis()) / 1000L;
        return device - account;
    }
}
