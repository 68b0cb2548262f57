/*
 * Sends each level through android.util.Log by reflection, looking up the class and the method
 * named after the level on every call. The first failure clears the shared android flag, so every
 * later call goes straight to standard error. Only d checks debug.
 */
package com.welsano.offline;

import java.lang.reflect.Method;

/** Logging through android.util.Log where it works, else to standard error. */
public final class Log {

    /** Debug lines are written only when set (PcMain -v). */
    public static volatile boolean debug;

    private static final String TAG = "pcgo";
    /**
     * Starts true and is only ever set to false, so a failed lookup is never retried.
     */
    private static volatile boolean android = true;

    private Log() {}

    public static void d(String msg) { if (debug) out("d", 'D', msg, null); }

    public static void i(String msg) { out("i", 'I', msg, null); }

    public static void w(String msg) { out("w", 'W', msg, null); }

    public static void e(String msg) { out("e", 'E', msg, null); }

    public static void e(String msg, Throwable t) { out("e", 'E', msg, t); }

    private static void out(String level, char letter, String msg, Throwable t) {
        if (android) {
            try {
                Class<?> log = Class.forName("android.util.Log");
                if (t == null) {
                    Method m = log.getMethod(level, String.class, String.class);
                    m.invoke(null, TAG, msg);
                } else {
                    Method m = log.getMethod(level, String.class, String.class, Throwable.class);
                    m.invoke(null, TAG, msg, t);
                }
                return;
            } catch (Throwable none) {
                // no android.util.Log here (desktop), or it has no native side: standard error
                android = false;
            }
        }
        // Holding the class lock keeps one thread's message line and stack trace together when
        // threads log at once.
        synchronized (Log.class) {
            System.err.println(letter + "/" + TAG + ": " + msg);
            if (t != null) t.printStackTrace();
        }
    }
}
