/*
 * Counts foreground play time and reports it through AnalyticsNetwork.concurrent every two
 * minutes. The isStarted flag makes onStart and onStop alternate and ignores repeated calls. When
 * the timer stops, it records where the current period stood and when the stop happened. The next
 * onStart then schedules its first tick for the rest of that period and takes the stopped time off
 * that tick's credit. All state resets when the account vid differs from the last one that
 * reported successfully.
 */
package com.galvivo.analytics

import android.os.SystemClock
import app.hive.SessionTimes
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import java.sql.Timestamp
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

object AnalyticsCCUSender {
    internal val TAG = AnalyticsCCUSender::class.java.name

    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    private const val timerPeriodTime: Long = 2 * 60 * 1000
    private var timerTaskLastTime: Long = 0
    private var timerStopTime: Long = 0

    internal var playTime: Long = 0
    internal var beforeVid: String = ""

    private var isStarted: Boolean = false

    // Known timestamp advanced by the elapsed time since it was taken; falls back to the device clock in GMT.
    private fun getCurrentTime(): Long {
        val startTimestamp =
            SessionTimes.startTimestamp?.time?.plus((SystemClock.elapsedRealtime() - SessionTimes.startMillis))
                ?: Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).timeInMillis
        return Timestamp(startTimestamp).time
    }

    private fun reset() {
        timerTaskLastTime = 0
        timerStopTime = 0
        playTime = 0
        beforeVid = ""
    }

    fun onStart() {
        LoggerImpl.i(TAG, "onStart()")
        if (isStarted) {
            LoggerImpl.i(TAG, "already onStart()")
            return
        }
        isStarted = true

        if (beforeVid != HiveLifecycle.account.vid) {
            reset()
        }

        // This is the delay until the interrupted period would have ended. For example, a last
        // tick at 1,000,000 ms and a current time of 1,050,000 ms give 70,000 ms. A period already
        // past due clamps to 0.
        var scheduledTime = timerTaskLastTime + timerPeriodTime - getCurrentTime()
        if (scheduledTime < 0) {
            scheduledTime = 0
        }
        // Time spent stopped, subtracted from the play time of the next tick.
        val stopTime = getCurrentTime() - timerStopTime
        // A stop longer than a period charges only the part of the pending period that had not run
        // before stopping.
        var backgroundTime: Long = if (stopTime > timerPeriodTime) {
            timerPeriodTime - (timerStopTime - timerTaskLastTime)
        } else {
            stopTime
        }
        timer = Timer(AnalyticsCCUSender::class.java.name)

        val task = object : TimerTask() {
            override fun run() {
                // The time is converted to seconds. Only the first tick after onStart is reduced,
                // because backgroundTime is zeroed afterwards.
                playTime += (timerPeriodTime - backgroundTime) / 1000
                backgroundTime = 0

                AnalyticsNetwork.concurrent(playTime) {
                    if (it.isSuccess) {
                        // Remembering the vid lets the next onStart keep the accumulated playTime
                        // for the same account.
                        beforeVid = HiveLifecycle.account.vid ?: ""
                    } else {
                        LoggerImpl.d(TAG, "AnalyticsNetwork.concurrent is failed. " + it.readableContent)
                    }
                }
            }
        }
        timerTask = task

        timer?.scheduleAtFixedRate(task, scheduledTime, timerPeriodTime)
    }

    fun onStop() {
        LoggerImpl.i(TAG, "onStop()")
        if (!isStarted) {
            LoggerImpl.i(TAG, "already onStop()")
            return
        }
        isStarted = false

        if (timerTask != null) {
            // Moves the task's last scheduled run from the wall clock onto the getCurrentTime
            // base.
            timerTaskLastTime = timerTask?.scheduledExecutionTime()?.let { getCurrentTime() - (System.currentTimeMillis() - it) } ?: 0
            timerTask?.cancel()
            timerTask = null
        }

        if (timer != null) {
            timer?.cancel()
            timer?.purge()
            timer = null
        }

        timerStopTime = getCurrentTime()
    }
}
