/*
 * Routes messages to Logcat and to registered listeners. Each log call may print directly,
 * depending on debugEnabled or loggingEnabled, and then adds a LogData to pendingLogs if listeners
 * exist. The first enqueue while workerIdle is true starts a HandlerThread running LogDispatcher,
 * which drains the queue in order, posts each entry to every listener's own Handler and then
 * quits; a later enqueue starts a new thread.
 */
package com.prilerex.hivecore

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Logger - 로그 & 디버깅
 */
object Logger {

    enum class LogType {
        Verbose, Debug, Info, Warning, Error
    }

    data class LogData(
        val type: LogType,
        val tag: String,
        val message: String
    )

    interface OnLoggerListener {
        fun onLogEvent(type: LogType, tag: String, message: String)
    }

    @JvmField
    var debugEnabled: Boolean = false
    fun isDebugEnabled(): Boolean = debugEnabled

    @JvmField
    var loggingEnabled = false

    @JvmField
    val pendingLogs = mutableListOf<LogData>()
    /**
     * Maps each listener to the Handler its callbacks are posted on, so every listener receives
     * events on that Handler's thread.
     */
    @JvmField
    val listeners = mutableMapOf<OnLoggerListener, Handler>()
    /**
     * True while no dispatcher is running; enqueue flips it false with compareAndSet, so only one
     * caller at a time starts a worker.
     */
    @JvmField
    var workerIdle = AtomicBoolean(true)

    // ── 공개 API ──────────────────────────────────────────────

    /** 일반 정보 로그 */
    fun logInfo(msg: String?) = log(LogType.Info, "Hive", msg)

    /** HiveCore 내부 로그 */
    fun logHiveCore(msg: String, type: LogType = LogType.Verbose) {
        val tag = "HiveCore"
        val full = "[$tag] $msg"
        if (debugEnabled) printChunked(type, tag, full)
        enqueue(LogType.Verbose, tag, full)
    }

    fun logHiveProtocol(msg: String, type: LogType) {
        val tag = "HiveProtocol"
        val full = "[$tag] $msg"
        if (debugEnabled) printChunked(type, tag, full)
        enqueue(LogType.Verbose, tag, full)
    }

    fun log(type: LogType, tag: String?, msg: String?) {
        val safeTag = tag ?: "Hive"
        val safeMsg = msg ?: "(null)"
        // log prints when either flag is on, while logHiveCore and logHiveProtocol print only
        // under debugEnabled; all three always try to enqueue.
        if (loggingEnabled || debugEnabled) printChunked(type, safeTag, safeMsg)
        enqueue(type, safeTag, safeMsg)
    }

    // ── 내부 ──────────────────────────────────────────────────

    /** Logcat 한 줄 길이 제한 때문에 4000자 단위로 나눠 출력 */
    fun printChunked(type: LogType, tag: String?, msg: String) {
        // Recurses on the remainder, so a 9000-character message prints as pieces of 4000, 4000
        // and 1000.
        if (msg.length > 4000) {
            printLogcat(type, tag, msg.substring(0, 4000))
            printChunked(type, tag, msg.substring(4000))
        } else {
            printLogcat(type, tag, msg)
        }
    }

    fun printLogcat(type: LogType, tag: String?, msg: String) {
        when (type) {
            LogType.Verbose -> Log.v(tag, msg)
            LogType.Debug -> Log.d(tag, msg)
            LogType.Info -> Log.i(tag, msg)
            LogType.Warning -> Log.w(tag, msg)
            LogType.Error -> Log.e(tag, msg)
        }
    }

    fun enqueue(type: LogType, tag: String, msg: String) {
        // With no listeners nothing is queued, so messages logged before a listener is registered
        // never reach it.
        if (listeners.isEmpty()) return
        synchronized(pendingLogs) { pendingLogs.add(LogData(type, tag, msg)) }
        if (workerIdle.compareAndSet(true, false)) {
            val thread = HandlerThread("logWorkerThread")
            thread.start()
            Handler(thread.looper).post(LogDispatcher(thread))
        }
    }

    class LogDispatcher(private val thread: HandlerThread) : Runnable {
        class DispatchTask(
            private val entry: Map.Entry<OnLoggerListener, Handler>,
            private val logData: LogData
        ) : Runnable {
            /**
             * Runs on the Handler belonging to the listener in entry, not on the worker thread.
             */
            override fun run() =
                entry.key.onLogEvent(logData.type, logData.tag, logData.message)
        }

        override fun run() {
            var logData: LogData?
            while (true) {
                logData = synchronized(pendingLogs) {
                    if (pendingLogs.isEmpty()) {
                        // Setting idle under the same lock as the empty check means an entry added
                        // after this point finds idle true and starts a new worker, so no entry is
                        // left undelivered.
                        workerIdle.set(true)
                        null
                    } else {
                        pendingLogs.removeAt(0)
                    }
                } ?: break
                for (e in listeners.entries) {
                    e.value.post(DispatchTask(e, logData))
                }
            }
            // Stops the HandlerThread's looper once the queue is empty; the whole drain runs
            // inside this single posted Runnable.
            thread.quit()
        }
    }
}
