/*
 * Periodically uploads batches of queued analytics logs to the server. The constructor creates an
 * AnalyticsLogPersisterV2 for the given path and starts a Timer at once, but each tick does
 * nothing until setIsReadyToSending(true) has been called. A tick checks memory headroom, takes up
 * to maxSendLogCount logs as a transaction, sends them with app and device headers in a gzip JSON
 * request, then commits on success or puts the logs back in the queue on failure. A companion
 * AtomicBoolean shared by every instance lets only one send run at a time.
 */
package com.galvivo.analytics

import android.os.Build
import android.util.Log

import app.hive.RequestKey
import app.net.gzip.GzipJsonRequest

import com.prilerex.hivecore.Configuration
import com.prilerex.hiveprotocol.Protocol
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.base.Android

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray

class AnalyticsLogSender(
    path: String,
    private val maxSendLogCount: Int,
    private val maxSaveLogCount: Int,
    private var sendingCycleSecond: Float,
    private val isBlockLog: Boolean
) {
    /**
     * Minimum free memory in megabytes needed before a send is attempted.
     */
    private val LIMIT_FREEMEM_SIZE: Long = 2

    private var timer: Timer? = null
    private var timerTask: TimerTask? = null

    /**
     * Size of the batch in flight; set just before the request and reset to 0 after the response
     * is handled.
     */
    internal var currentSendingCount = 0
        private set
    private var isReadyToSending: Boolean = false

    internal val logPersister: AnalyticsLogPersisterV2

    init {
        logPersister = AnalyticsLogPersisterV2(path)
        this.beginTimerTask()
    }

    /**
     * Any exception stops the remaining header params from being added, but sendingLog still
     * proceeds.
     */
    private fun addLogHeader(analyticsLog: Protocol<GzipJsonRequest>) {
        try {
            analyticsLog.putParam(
                RequestKey.KEY_appId,
                Configuration.appId)
            analyticsLog.putParam(
                RequestKey.KEY_app_version,
                Android.getAppVersion())
            analyticsLog.putParam(
                RequestKey.KEY_company,
                Configuration.company)
            analyticsLog.putParam(
                RequestKey.KEY_companyIndex,
                Configuration.companyIndex)
            analyticsLog.putParam(
                RequestKey.KEY_os,
                "A")
            analyticsLog.putParam(
                RequestKey.KEY_os_version,
                Build.VERSION.RELEASE)
            analyticsLog.putParam(
                RequestKey.KEY_sdk_version,
                Configuration.sdkVersion)
            analyticsLog.putParam(
                RequestKey.KEY_device_language,
                Android.getLanguageCode())
            analyticsLog.putParam(
                RequestKey.KEY_model,
                Android.deviceModel)
            analyticsLog.putParam(
                RequestKey.KEY_cpu,
                Android.getCPUType())

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun sendingLog() {
        // Claims the shared flag; if another send holds it, this tick is skipped and no remote
        // logger process begins.
        if (!isSending.compareAndSet(false, true))
            return

        // Every return path after this point resets isSending and, with isBlockLog, ends the
        // remote logger process again.
        if (isBlockLog)
            RemoteLoggerV2.beginRemoteLoggerProcess()

        val rt = Runtime.getRuntime()
        // Headroom is the heap still allowed to grow plus free space in the current heap: max 256
        // MB, total 200 MB and free 1 MB give 57 MB, above the 2 MB limit.
        val allocMemSize = rt.maxMemory() - rt.totalMemory()
        val freeMemSize = allocMemSize + rt.freeMemory()
        val mb = 1024 * 1024

        if (LIMIT_FREEMEM_SIZE > freeMemSize / mb) {
            val error = String.format("Analytics Log Send Error : " + "Limit Memory = %d MB, " + "Free Memory = %d MB", LIMIT_FREEMEM_SIZE, freeMemSize / mb)
            Log.w("HIVE", error)
            isSending.set(false)
            if (isBlockLog)
                RemoteLoggerV2.endRemoteLoggerProcess()
            return
        }

        val analyticsLog = Protocol<GzipJsonRequest>({ GzipJsonRequest() })

        this.addLogHeader(analyticsLog)

        val sendCount = if (maxSendLogCount < logPersister.logCount) maxSendLogCount else logPersister.logCount

        // Logs are popped from the persister here, so from now on they are back in the queue only
        // through rollback.
        val transaction = logPersister.getLogTransaction(sendCount)

        if (transaction.logs.size == 0) {
            isSending.set(false)
            if (isBlockLog)
                RemoteLoggerV2.endRemoteLoggerProcess()
            return
        }

        val jsonLogBody = JSONArray()
        for (jsonLogData in transaction.logs) {
            jsonLogBody.put(jsonLogData)

        }

        // Logs were already checked non-empty above, so this guard only covers an empty JSON
        // array.
        if (jsonLogBody.length() == 0) {
            isSending.set(false)
            if (isBlockLog)
                RemoteLoggerV2.endRemoteLoggerProcess()
            return
        }

        try {
            analyticsLog.putParam(RequestKey.KEY_logBody, jsonLogBody)
        } catch (e: Exception) {
            e.printStackTrace()

            isSending.set(false)
            if (isBlockLog)
                RemoteLoggerV2.endRemoteLoggerProcess()
            return
        }

        // Exposed so callers can tell how many logs are in flight.
        currentSendingCount = jsonLogBody.length()
        analyticsLog.request.request.header["Accept"] = "application/json"

        val result = analyticsLog.execute() as GzipJsonRequest

        try {
            // commit drops the batch; rollback re-queues it at the front for the next tick.
            if (result.response.success) {
                transaction.commit()
            } else {
                //실패한 경우 등록
                transaction.rollback()
                val error = String.format("Analytics Log Send Error : " + result.response)
                Log.e("HIVE", error)
            }

            currentSendingCount = 0

        } catch (e: Exception) {
            e.printStackTrace()
        }

        isSending.set(false)
        if (isBlockLog)
            RemoteLoggerV2.endRemoteLoggerProcess()
    }

    /**
     * Replaces the current task and schedules a new one on a fresh Timer; the first run waits one
     * full period.
     */
    fun beginTimerTask() {
        if (timerTask != null) timerTask!!.cancel()

        timerTask = object : TimerTask() {
            override fun run() {
                // Lets the timer run while the sender is not yet allowed to send.
                if (!isReadyToSending) return

                sendingLog()

                // Only the sender that AnalyticsLogTransfer currently holds follows a changed
                // AnalyticsImpl.analyticsSendCycleSeconds, by rescheduling itself with the new
                // period.
                if (this@AnalyticsLogSender == AnalyticsLogTransfer.analyticsSender
                    && sendingCycleSecond != AnalyticsImpl.analyticsSendCycleSeconds
                ) {
                    sendingCycleSecond = AnalyticsImpl.analyticsSendCycleSeconds
                    beginTimerTask()
                }
            }
        }

        // The timer thread is named after the log path.
        timer = Timer(logPersister.logPath)
        // Seconds to milliseconds: a cycle of 2.5 gives a delay and period of 2500.
        timer!!.schedule(timerTask, (sendingCycleSecond * 1000).toLong(), (sendingCycleSecond * 1000).toLong())
    }

    fun setIsReadyToSending(readyFlag: Boolean) {
        isReadyToSending = readyFlag
    }

    companion object {

        /**
         * Companion scope makes this flag shared by all senders in the process.
         */
        @Volatile
        private var isSending = AtomicBoolean(false)
    }
}
