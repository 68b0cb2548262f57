package app.iap.client;

import android.annotation.SuppressLint;
import android.util.Log;

@SuppressLint({"LogTagMismatch"})
public final class LogUtils {
    /**
     * @param level log level.
     * @return bool.
     */
    public static boolean isLoggable(int level) {
        return 4 <= level;
    }

    /**
     * @param tag tag.
     * @param msg msg.
     */
    public static void logVerbose(String tag, String msg) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(tag, msg);
        }
    }

    /**
     * @param tag tag.
     * @param msg msg.
     */
    public static void logWarning(String tag, String msg) {
        if (isLoggable(Log.WARN)) {
            Log.w(tag, msg);
        }
    }

    /**
     * @param tag tag.
     * @param msg msg.
     * @param tr throwable.
     */
    public static void logWarningWithThrowable(String tag, String msg, Throwable tr) {
        if (isLoggable(Log.WARN)) {
            Log.w(tag, msg, tr);
        }
    }
}
