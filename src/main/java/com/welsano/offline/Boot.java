package com.welsano.offline;

import android.system.Os;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** Server bootstrap from an Android Context, which is accessed reflectively. */
public final class Boot {

    private Boot() {}

    /**
     * Sets the event clock, then starts the server on port 7712 with the context's assets and a
     * "pcgo_data" directory under its files directory. {@code context} is any Android Context.
     */
    public static synchronized void start(Object context) {
        // Runs before the server starts. Its failures are only logged, so the server still starts,
        // without the offset exported.
        setEventClock();
        try {
            Class<?> ctx = context.getClass();
            File dataDir = (File) ctx.getMethod("getFilesDir").invoke(context);
            Object am = ctx.getMethod("getAssets").invoke(context);
            NynpServer.start(Assets.android(am), new File(dataDir, "pcgo_data"), NynpServer.DEFAULT_PORT);
        } catch (Throwable t) {
            // Failures are logged, not rethrown, so the caller cannot tell whether the server
            // started.
            Log.e("Boot.start failed", t);
        }
    }

    /** December windows, in seconds since Dec 1 00:00 UTC, during which the year stays 2021. */
    private static final long[][] DEC_2021 = {
            {270000L, 442800L},   // Dec 4 03:00 - Dec 6 03:00
            {874800L, 1047600L},  // Dec 11 03:00 - Dec 13 03:00
            {1479600L, 1652400L}, // Dec 18 03:00 - Dec 20 03:00
            {2084400L, 2257200L}, // Dec 25 03:00 - Dec 27 03:00
    };

    static int eventYear(long realEpochSec) {
        GregorianCalendar g = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        g.setTimeInMillis(realEpochSec * 1000);
        if (g.get(Calendar.MONTH) != Calendar.DECEMBER) return 2021;
        // Seconds since Dec 1 00:00 UTC. For example, Dec 4 03:00:00 is 3*86400 + 3*3600 = 270000,
        // the first window's start.
        long t = (g.get(Calendar.DAY_OF_MONTH) - 1) * 86400 + g.get(Calendar.HOUR_OF_DAY) * 3600
                + g.get(Calendar.MINUTE) * 60 + g.get(Calendar.SECOND);
        // The first three hours of December, through Dec 1 03:00:00, still count as 2021. Window
        // bounds below are inclusive at both ends.
        if (t <= 10800) return 2021;
        for (long[] f : DEC_2021) if (t >= f[0] && t <= f[1]) return 2021;
        return 2020;
    }

    /** Seconds to add to the real epoch to reach the same UTC date and time in
     * {@link #eventYear}. */
    static long eventOffsetSeconds(long realEpochSec) {
        GregorianCalendar g = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        g.setTimeInMillis(realEpochSec * 1000);
        int m = g.get(Calendar.MONTH), d = g.get(Calendar.DAY_OF_MONTH);
        // Outside December the target year is 2021, which has no Feb 29. December never reaches
        // this case.
        if (m == Calendar.FEBRUARY && d == 29) d = 28; // Feb 29 → Feb 28
        GregorianCalendar t = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Zeroes the milliseconds, so the difference below is whole seconds.
        t.clear();
        t.set(eventYear(realEpochSec), m, d,
                g.get(Calendar.HOUR_OF_DAY), g.get(Calendar.MINUTE), g.get(Calendar.SECOND));
        // Negative when the real date is later than its event-year counterpart.
        return t.getTimeInMillis() / 1000 - realEpochSec;
    }

    /** Exports the event clock offset in the PCGO_EVENT_OFFSET environment variable and logs it. */
    static void setEventClock() {
        try {
            long now = System.currentTimeMillis() / 1000;
            long off = eventOffsetSeconds(now);
            // Overwrites any existing value in this process's environment.
            Os.setenv("PCGO_EVENT_OFFSET", Long.toString(off), true);
            Log.i("invitational clock: year " + eventYear(now) + ", offset " + off + " s");
        } catch (Throwable t) {
            Log.e("setEventClock failed", t);
        }
    }
}
