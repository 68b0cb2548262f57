/*
 * Two log queues are kept: an analytics sender sized from AnalyticsImpl settings and a debug
 * sender with fixed limits, both built when the object is first used. Every log passes through
 * addLogBody, which adds synced and device timestamps, a timezone, a random guid, account ids and
 * the server id before the log is queued on a sender's persister. Hive and debug logs go to the
 * front of their queue and plain analytics logs go to the back. Only plain analytics logs are
 * refused once the logs being sent plus those queued reach the queue limit.
 */
package com.galvivo.analytics

import android.os.SystemClock

import com.prilerex.hivecore.Configuration
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle

import app.hive.RequestKey
import app.hive.SessionTimes

import lib.util.put

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

internal object AnalyticsLogTransfer {

    private const val DEBUG_MAX_SAVE_COUNT = 10000
    private const val DEBUG_MAX_SEND_LOG_COUNT = 1000
    private const val DEBUG_DEFAULT_TIMER_SECONDS = 1.0f

    internal val analyticsSender: AnalyticsLogSender
    internal val debugLogSender: AnalyticsLogSender

    init {
        analyticsSender = AnalyticsLogSender(
            "/hive_analytics/"
            , AnalyticsImpl.analyticsSendLimit
            , AnalyticsImpl.analyticsQueueLimit
            , AnalyticsImpl.analyticsSendCycleSeconds
            , false
        )
        // Same argument order as the analytics sender, but using this object's fixed debug
        // constants instead of AnalyticsImpl settings, and the last flag is true only here.
        debugLogSender = AnalyticsLogSender(
            "/hive_log/"
            , DEBUG_MAX_SEND_LOG_COUNT
            , DEBUG_MAX_SAVE_COUNT
            , DEBUG_DEFAULT_TIMER_SECONDS
            , true
        )
    }

    fun initialize() {
    }

    /**
     * Readiness is always switched on both senders together.
     */
    fun setSenderReadyState(readyFlag: Boolean) {
        analyticsSender.setIsReadyToSending(readyFlag)
        debugLogSender.setIsReadyToSending(readyFlag)
    }

    fun loadSavedLog() {
        analyticsSender.logPersister.loadLogFile(true)
    }

    /**
     * The analytics queue is written out only when it holds at least one log, so an empty queue
     * never triggers a save.
     */
    fun saveAndClearLog() {
        val analyticsLogPersister = analyticsSender.logPersister
        if (analyticsLogPersister.logCount > 0) {
            analyticsLogPersister.saveLogFile(true)
        }
    }

    fun sendAnalyticsLog(logData: Map<String, Any>): Boolean {
        @Suppress("UNCHECKED_CAST")
        val jsonLogData = Android.mapToJSON(logData) as JSONObject
        return sendAnalyticsLog(jsonLogData)
    }

    fun sendAnalyticsLog(jsonLogData: JSONObject): Boolean {
        val analyticsSender = this.analyticsSender
        // Logs in flight count against the limit too: with a limit of 100, 60 being sent and 40
        // queued give 100, so the log is dropped and false is returned.
        val resultCount = analyticsSender.currentSendingCount + analyticsSender.logPersister.logCount
        if (resultCount >= AnalyticsImpl.analyticsQueueLimit) {
            return false
        }
        return sendAnalyticsLog(jsonLogData, false, analyticsSender.logPersister)
    }

    /**
     * Unlike plain analytics logs, these skip the queue-limit check.
     */
    fun sendAnalyticsHiveLog(jsonLogData: JSONObject): Boolean {
        return sendAnalyticsLog(jsonLogData, true, analyticsSender.logPersister)
    }

    fun sendDebugLog(jsonLogData: JSONObject): Boolean {
        return sendAnalyticsLog(jsonLogData, true, debugLogSender.logPersister)
    }

    /**
     * The caller's JSONObject is filled in place by addLogBody before it is queued, and the
     * persister's push result is returned.
     */
    fun sendAnalyticsLog(jsonLogData: JSONObject, isHiveLog: Boolean, logPersister: AnalyticsLogPersisterV2): Boolean {
        addLogBody(jsonLogData)
        if (isHiveLog) {
            return logPersister.pushFrontLogs(jsonLogData)
        } else {
            return logPersister.pushBackLogs(jsonLogData)
        }
    }

    fun remainLogCount(): Int {
        return analyticsSender.logPersister.logCount
    }

    private fun addLogBody(loggingData: JSONObject) {
        try {
            val pattern = "yyyy-MM-dd HH:mm:ss.SSS"
            // The formatter has no zone set, so both timestamps and the offset below use the
            // device's default zone.
            val sdfTimestamp = SimpleDateFormat(pattern, Locale.US)
            val timestamp = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time
            var dateTime = timestamp
            var isHiveTime = false
            // Use the synced time when available, advanced by the elapsed time since the sync
            val startMillis = SessionTimes.startMillis
            // A zero start means no synced session time, so dateTime stays the device time. With a
            // start timestamp of 12:00:00.000 taken at elapsed 5000 ms, a log at elapsed 8000 ms
            // gets 12:00:03.000. A missing start timestamp falls back to the current time with
            // isHiveTime false.
            if (startMillis != 0L) {
                val startTimestamp = SessionTimes.startTimestamp
                val startTimestampMillis = startTimestamp?.time?.plus((SystemClock.elapsedRealtime() - startMillis))
                isHiveTime = startTimestampMillis != null
                dateTime = Date(startTimestampMillis ?: Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).timeInMillis)
            }

            val series = sdfTimestamp.format(dateTime)
            put(loggingData, RequestKey.KEY_dateTime, series)

            val deviceSeries = sdfTimestamp.format(timestamp)
            put(loggingData, RequestKey.KEY_device_dateTime, deviceSeries)

            val sdfTimeZone = SimpleDateFormat("Z", Locale.US)
            val timezone = sdfTimeZone.format(dateTime)
            // The "Z" pattern gives an offset such as "+0900", which is split into "+09" and "00"
            // to form "GMT+09:00".
            val timeZoneValue = "GMT" + timezone.substring(0, 3) + ':' + timezone.substring(3, 5)
            put(loggingData, RequestKey.KEY_timezone, timeZoneValue)
            put(loggingData, RequestKey.KEY_is_hive_time, isHiveTime)

            val guid = UUID.randomUUID().toString()
            loggingData.put("guid", guid.replace("-", ""))

            val account = HiveLifecycle.account
            var vid = account.vid ?: ""
            var uid = account.uid ?: ""
            var did = account.did ?: ""

            // The did falls back to the stored "auth.did" and then "authv4.did" properties, and
            // ends up empty if all three are blank.
            if (did.isBlank())
                did = Property.INSTANCE.getValue("auth.did") ?: ""

            if (did.isBlank())
                did = Property.INSTANCE.getValue("authv4.did") ?: ""

            put(loggingData, RequestKey.KEY_vid, vid)
            put(loggingData, RequestKey.KEY_vid_type, account.vidType)
            put(loggingData, RequestKey.KEY_uid, uid)
            put(loggingData, RequestKey.KEY_did, did)

            // A category the caller already set is kept, and "test" is only a default.
            if (!loggingData.has("category")) {
                put(loggingData, RequestKey.KEY_category, "test")
            }

            put(loggingData, RequestKey.KEY_server_id, Configuration.serverId)
        } catch (e: JSONException) {
            // On a JSON failure the fields added so far stay in place, and the caller still queues
            // the log.
            e.printStackTrace()
        }
    }
}
