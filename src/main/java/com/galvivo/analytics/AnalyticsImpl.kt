/*
 * Routes analytics work from the app to two places: third-party providers through
 * AnalyticsProviderAdapter, and the in-house log queue through AnalyticsLogTransfer. initialize
 * must run first. It sets up the log transfer and starts providers unless the under-13 age gate is
 * on. It then compares the stored app version to decide whether install or update events fire
 * before the open event. onResume and onPause reload and persist queued logs. Most send helpers
 * build a JSONObject keyed by "category" and pass it to sendAnalyticsHiveLog, and AnalyticsRevenue
 * derives a numeric price from whichever of its fields is filled.
 */
package com.galvivo.analytics

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Logger
import com.galvivo.HiveActivity
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle

import java.io.Serializable
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone

import org.json.JSONException
import org.json.JSONObject

object AnalyticsImpl {
    /**
     * Funnel section ids already sent in this process; it lives only in memory, so after a restart
     * each funnel log can be sent once more.
     */
    private val usedFunnelStrings = HashSet<String>()

    var analyticsSendLimit: Int = 5
    var analyticsQueueLimit: Int = 50
    var analyticsSendCycleSeconds: Float = 1.0f

    enum class AnalyticsDefineEvent(val value: String) {
        OPEN("Open"),
        LOGIN("Login"),
        INSTALL("Install"),
        UPDATE("Update"),
        PURCHASE("Purchase"),
        TUTORIAL_COMPLETE("TutorialComplete")
    }

    /**
     * Each value is sent as the numeric sectionId of a user entry log, so LOGIN goes out as 900.
     */
    enum class FunnelsTrack(val value: Int) {
        CREATE_ANALYTICS_ID(400),
        PERMISSION_POPUP(410),
        NOTICE_POPUP(420),
        AGREEMENT_POPUP(430),
        SELECT_SERVER(500),
        SERVER_MAINTENANCE_POPUP(600),
        ADDITIONAL_DOWNLOAD(700),
        ADDITIONAL_DOWNLOAD_COMPLETE(800),
        LOGIN(900),
        PROMOTION_BANNER(1000)
    }

    /**
     * 초기화
     */
    fun initialize(did: String, analyticsId: String) {
        AnalyticsLogTransfer.initialize()

        // Only provider setup depends on the age gate; the log transfer and the install/update
        // detection below still run.
        if (!Configuration.ageGateU13) {
            AnalyticsProviderAdapter.initializeProviders(did, analyticsId)
        }

        // Runs after provider setup so the install, update and open events sent through sendEvent
        // go to providers that have already been initialized.
        sendInstallOrUpdate()
    }

    fun onResume(activity: Activity) {
        AnalyticsProviderAdapter.onResumed()

        // Queued logs saved by onPause are loaded back when the activity returns.
        AnalyticsLogTransfer.loadSavedLog()
    }

    fun onPause(activity: Activity) {
        AnalyticsProviderAdapter.onPaused()

        // Saving before clearing lets logs that are still queued survive the app going to the
        // background.
        AnalyticsLogTransfer.saveAndClearLog()
    }

    fun onReferrerReceive(context: Context, intent: Intent) {
        AnalyticsProviderAdapter.onReferrerReceives(context, intent)
    }

    fun setCustomUserId(vid: String?) {
        AnalyticsProviderAdapter.setCustomUserId(vid)
    }

    fun setEnableProvider(name: String, isEnable: Boolean) {
        AnalyticsProviderAdapter.setEnableProvider(name, isEnable)
    }

    fun setAgeGateU13() {
        AnalyticsProviderAdapter.setAgeGateUnder13()
    }

    /**
     * 로그 전송 준비 상태 설정
     */
    fun setTransferReadyState(readyFlag: Boolean) {
        AnalyticsLogTransfer.setSenderReadyState(readyFlag)
    }

    /**
     * 잔여 로그 개수
     */
    fun remainAnalyticsLogCount() = AnalyticsLogTransfer.remainLogCount()

    /**
     * 애널리틱스 로그 전송
     */
    fun sendAnalyticsLog(logData: JSONObject): Boolean {
        return AnalyticsLogTransfer.sendAnalyticsLog(logData)
    }

    /**
     * Map<*> 형태의 기본 로그 전송
     */
    fun sendAnalyticsLog(logData: Map<String, Any>): Boolean {
        return AnalyticsLogTransfer.sendAnalyticsLog(logData)
    }

    /**
     * 애널리틱스 로그 전송
     */
    fun sendAnalyticsHiveLog(logData: JSONObject): Boolean {
        return AnalyticsLogTransfer.sendAnalyticsHiveLog(logData)
    }


    /**
     * 동접 보고 시작
     */
    fun activateConCurrentUserLog() {
        // Concurrent-user reporting starts only for an account with a non-empty vid outside
        // standalone mode, while deactivation stops it unconditionally.
        if (!HiveLifecycle.account.vid.isNullOrEmpty() && !HiveLifecycle.isStandAlone) {
            AnalyticsCCUSender.onStart()
        }
    }

    /**
     * 동접 보고 중단
     */
    fun deactivateConcurrentUserLog() {
        AnalyticsCCUSender.onStop()
    }

    /**
     * 클라이언트 에뮬 유무 및 베이스 데이터 값 로그
     */
    fun sendClientEmulatorBaseDataLog(emulator: String, baseData: String) {
        val logJson = JSONObject().apply {
            try {
                put("category", "hive_client_emulator_base_data_log")
                put("emulator", emulator)
                put("baseData", baseData)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        sendAnalyticsHiveLog(logJson)
    }

    fun sendReviewClick(buttonType: String) {
        val logJson = JSONObject().apply {
            try {
                put("category", "hive_review_click")
                // Locale.US keeps the lowercase mapping independent of the device language, for
                // example the Turkish dotted i.
                put("buttontype", buttonType.lowercase(Locale.US))
                put(
                    "orient", when (HiveActivity.recentActivity.getResources().configuration.orientation) {
                        android.content.res.Configuration.ORIENTATION_PORTRAIT -> "1"
                        else -> "2"
                    })
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        sendAnalyticsHiveLog(logJson)
    }

    fun sendLoginServerSelectLog() {
        val logJson = JSONObject().apply {
            try {
                put("category", "hive_login_server_select_log")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        sendAnalyticsHiveLog(logJson)
    }

    fun sendUserEntryFunnelsLogs(funnelTrack: FunnelsTrack) {
        sendUserEntryFunnelsLogs(funnelTrack.value.toString(), null)
    }

    /**
     * 접속 퍼널 로그.
     * 로그가 한번 발생한 이후 다시 발생하지 않아야 함.
     */
    fun sendUserEntryFunnelsLogs(funnelTrack: String, optionTag: String?) {
        // A blank id, or one already sent in this process, produces no log at all.
        if (funnelTrack.isBlank() || usedFunnelStrings.contains(funnelTrack)) {
            return
        }

        try {
            JSONObject().apply {
                put("category", "hive_user_entry_log")
                // A non-numeric id such as "abc" throws NumberFormatException here, which the
                // catch below handles, so nothing is sent and the id is not recorded.
                put("sectionId", funnelTrack.toInt())
                if (!optionTag.isNullOrBlank()) {
                    put("tag3", optionTag)
                }
            }.let { sendAnalyticsHiveLog(it) }

            // The id is recorded only after the send call returns, whatever that call returns, so
            // an exception above leaves the funnel eligible to be sent again.
            usedFunnelStrings.add(funnelTrack)

        } catch (e: JSONException) {
            if (Logger.loggingEnabled) {
                e.printStackTrace()
            }
        } catch (e: NumberFormatException) {
            if (Logger.loggingEnabled) {
                e.printStackTrace()
            }
        }
    }

    fun sendEvent(eventName: String) {
        // Every event name is forwarded to the providers; only Install and Update go on to build a
        // hive_first_open log, and any other name returns at the when.
        AnalyticsProviderAdapter.sendEvents(eventName)

        val installType = when (eventName) {
            AnalyticsDefineEvent.INSTALL.value -> "install"
            AnalyticsDefineEvent.UPDATE.value -> "update"
            else -> return
        }

        val logJson = JSONObject().apply {
            try {
                put("category", "hive_first_open")
                put("referrer", AnalyticsReferrerSender.referrer)
                put("adid", Android.getAdvertisingId())
                put("installType", installType)

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        sendAnalyticsHiveLog(logJson)
    }

    fun sendRevenueEvent(analyticsRevenue: AnalyticsRevenue) {
        sendRevenueEvent(AnalyticsDefineEvent.PURCHASE.value, analyticsRevenue)
    }

    fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsRevenue) {
        AnalyticsProviderAdapter.sendRevenueEvents(eventName, analyticsRevenue)
    }

    fun sendSessionTimespan(startSec: Long, lengthSec: Long) {
        val logJson = JSONObject().apply {
            try {
                put("category", "hive_session_timespan")
                put("session_start", startSec)
                put("session_length", lengthSec)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        sendAnalyticsHiveLog(logJson)
    }

    private fun sendInstallOrUpdate() {
        val property = Property(this.javaClass.simpleName)
        val currentVer = Android.getAppVersion()

        // The choice rests on the stored "appVer". Nothing stored means INSTALL, and a different
        // value means UPDATE. The same value leaves OPEN, so only the open event is sent. For
        // example, stored "1.2.0" with current "1.3.0" sends Update and then Open.
        var defineEvent = AnalyticsDefineEvent.OPEN

        val recentlySentVer = property.getValue("appVer", "")

        if (recentlySentVer.isEmpty()) {
            defineEvent = AnalyticsDefineEvent.INSTALL
        } else if (recentlySentVer != currentVer) {
            defineEvent = AnalyticsDefineEvent.UPDATE
        }

        if (defineEvent != AnalyticsDefineEvent.OPEN) {
            // 이벤트 전송
            sendEvent(defineEvent.value)

            // 마지막 스타트 시간, 버전 업데이트
            val nowDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                .format(Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time)

            // The version is stored only on install or update. A null current version is saved as
            // "", which the next launch reads as empty and treats as INSTALL again.
            property.setValue("appVer", currentVer ?: "")
            property.setValue("recentlySentType", defineEvent.value)
            property.setValue("sentTime", nowDate)

            // The three values are persisted together only after the event has been sent.
            property.writeProperties()
        }

        // referrer 전송
        AnalyticsReferrerSender.send(HiveCoreInitProvider.initContext)

        // 오픈 이벤트 전송
        sendEvent(AnalyticsDefineEvent.OPEN.value)
    }

    data class AnalyticsRevenue(
        var pid: String? = null,
        var title: String? = null,
        var description: String? = null,
        var currency: String? = null,
        var amountMicros: Long = 0,
        var formattedString: String? = null,
        var price: String? = null,
        var itemCount: Int = 1,
        var refId: String? = null
    ) : Serializable {

        // 직렬화 데이터가 없을 때 기본값 설정
        private fun readObjectNoData() {
            // Called when the stream has no data for this class; it restores the same defaults as
            // the constructor.
            amountMicros = 0
            itemCount = 1
        }

        val priceDouble: Double
            get() {
                // Resolution order: price is parsed with the default-locale NumberFormat. If that
                // throws, everything except digits and dots is stripped. For example, "$1,299.00"
                // fails on the "$" and becomes 1299.0. Next comes amountMicros divided by a
                // million, so 1_990_000 gives 1.99. Then formattedString is stripped the same way,
                // and 0.0 is the last resort.
                return price?.run {
                    try {
                        val format = NumberFormat.getInstance()
                        format.parse(this).toDouble()
                    } catch (e: Exception) {
                        "[^0-9.]".toRegex().replace(this, "").toDouble()
                    }
                }
                    ?: if (amountMicros != 0L) amountMicros / 1_000_000.0 else
                        formattedString?.run { "[^0-9.]".toRegex().replace(this, "").toDouble() }
                    ?: 0.0
            }

        val priceFloat: Float
            get() {
                // Same resolution order as priceDouble, computed in Float precision.
                return price?.run {
                    try {
                        val format = NumberFormat.getInstance()
                        format.parse(this).toFloat()
                    } catch (e: Exception) {
                        "[^0-9.]".toRegex().replace(this, "").toFloat()
                    }
                }
                    ?: if (amountMicros != 0L) amountMicros / 1_000_000f else
                        formattedString?.run { "[^0-9.]".toRegex().replace(this, "").toFloat() }
                    ?: 0f
            }

        companion object {
            /**
             * A fixed serialVersionUID keeps previously serialized instances readable as long as
             * this value stays the same.
             */
            private const val serialVersionUID: Long = 4325983
        }
    }
}
