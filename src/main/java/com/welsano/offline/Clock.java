package com.welsano.offline;

/** Server-side notion of "now", replaceable. Defaults to real time. */
public final class Clock {

    public interface Source { long now(); }

    /**
     * Volatile so a source set on one thread is seen by readers on others.
     */
    private static volatile Source src = new Source() {
        public long now() { return System.currentTimeMillis(); }
    };

    private Clock() {}

    public static long now() { return src.now(); }

    /**
     * Integer division truncates toward zero, so pre-1970 times round up rather than down.
     */
    public static long nowSec() { return src.now() / 1000; }

    public static void set(Source s) { src = s; }

    /** Pin the clock to a fixed epoch-millisecond value. */
    public static void setFixed(final long epochMs) {
        // Every later now() returns this exact value until set or setFixed replaces it.
        src = new Source() { public long now() { return epochMs; } };
    }
}
