/*
 * Holds a session start time, both as a Timestamp and as milliseconds.
 */
package app.hive;

import java.sql.Timestamp;

public final class SessionTimes {

    public static Timestamp startTimestamp;
    public static long startMillis;

}
