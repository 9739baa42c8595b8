package ag.common.data;

import ag.a24h.R;
import ag.common.tools.WinTools;

/**
 * Counts the API requests: number, errors (no connection or HTTP status 400 and above) and the
 * mean time, shown in the settings info and the player debug text.
 */
public class HTTPStat {
    private final static String TAG = HTTPStat.class.getSimpleName();

    private static long count = 0;
    private static long errors = 0;
    private static long totalTime = 0;
    private static String lastError = null;

    static synchronized void add(String request, int code, long time) {
        count++;
        totalTime += time;
        if (code == 0 || code >= 400) {
            errors++;
            lastError = code + " " + request;
        }
    }

    public static synchronized void clear() {
        count = 0;
        errors = 0;
        totalTime = 0;
        lastError = null;
    }

    public static synchronized long getCount() {
        return count;
    }

    public static synchronized long getErrors() {
        return errors;
    }

    /**
     * E.g. "Запросов: 12, ошибок: 1, среднее время: 85 мс".
     */
    public static synchronized String show() {
        long mean = count == 0 ? 0 : totalTime / count;
        String text;
        try {
            text = WinTools.getContext().getString(R.string.data_stat_format, count, errors, mean);
            if (lastError != null)
                text += "\n" + WinTools.getContext().getString(R.string.data_stat_last_error, lastError);
        } catch (RuntimeException e) {
            text = "Запросов: " + count + ", ошибок: " + errors + ", среднее время: " + mean + " мс"
                    + (lastError != null ? "\nПоследняя ошибка: " + lastError : "");
        }
        return text;
    }
}
