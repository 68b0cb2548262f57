/*
 * Buffers log lines as JSON records and sends them through AnalyticsLogTransfer from a background
 * timer, but only after a remote logging session is verified. A session starts when an intent
 * "action" URI carries a token, the user accepts a dialog, and the server verification callback
 * sets isEnableRemoteLogging and expiredDate. All state lives in one singleton: logDeque, the two
 * permission flags and the token fields. discardStackedLog clears both flags and the buffer.
 * Threads listed in logBlockThreadsID are skipped by log, so logging done while a record is being
 * sent is not buffered again.
 */
package com.galvivo.analytics.logger

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import app.hive.RequestKey
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Logger
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.provision.VerifyRemoteLogging
import com.galvivo.analytics.AnalyticsLogTransfer
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import org.json.JSONException
import org.json.JSONObject

object RemoteLoggerV2 {
    private const val kMessage = "baseData"
    private const val kTag = "logTag"
    private const val kLevel = "logLevel"
    private const val kTime = "logTime"
    private const val kOrder = "logOrder"
    private const val kLaunchOrder = "launchOrder"
    private const val kIsSDKLog = "isSDKLog"
    private const val kLaunchOrder_StoreKey = "RemoteLogger_launchOrder"
    /**
     * Session length used when the server's remainMinutes is zero or less, kSESSION_TIME_INVALIDED
     * being the highest value treated as invalid.
     */
    internal const val kSESSION_DEFAULT_MINUTES = 10
    internal const val kSESSION_TIME_INVALIDED = 0

    /**
     * Set from the server's verify result. It is the only flag sendStackedLog checks, so records
     * wait in the buffer until verification succeeds.
     */
    @JvmField
    internal var isEnableRemoteLogging: Boolean = false
    private var token :String? = null
    private var tokenCatchTime :Date? = null
    internal var expiredDate :Date? = null

    /**
     * Starts true, so records are buffered from launch before any token exists. Records kept under
     * this flag alone are never sent.
     */
    private var isTemporaryAllowRemoteLogging = true
    /**
     * FIFO buffer of pending records. Appends, removals and clears go through synchronized methods
     * of this object.
     */
    internal val logDeque : MutableList<JSONObject> = ArrayList()
    /**
     * Sequence number of records in this process, starting at 0.
     */
    private var logOrder:Long = 0

    private val preferenceName = "hiveLogging"
    /**
     * Launch counter read from preferences in init and attached to every record.
     */
    private var launchOrder:Long

    private val logBlockThreadsID = ArrayList<Long>()

    /**
     * True while the calling thread is inside sendStackedLog.
     */
    private fun isThreadLock() = logBlockThreadsID.contains(Thread.currentThread().id)

    /**
     * Messages over 4096 characters are cut to their first 4096, so a 5000-character message loses
     * its last 904. A JSONException is only printed, and the partly filled object is still
     * returned.
     */
    private fun makeRemoteLog(level:String, tag:String, _msg:String, isSDKLog:Boolean): JSONObject {
        val time = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time
        var msg = _msg
        if(msg.length > 4096)
            msg = msg.substring(0, 4096)
        val remoteLog = JSONObject()
        try{
            remoteLog.put("category", "hive_client_remote_logging_log")
            remoteLog.put(kMessage, msg)
            remoteLog.put(kTag, tag)
            remoteLog.put(kLevel, level)
            remoteLog.put(kTime, SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(time))
            remoteLog.put(kIsSDKLog, if(isSDKLog) 1 else 0)
            // Post-increment stores the current value, so the first record gets 0 and the next
            // gets 1.
            remoteLog.put(kOrder, logOrder++)
            remoteLog.put(kLaunchOrder, launchOrder)
        }catch(e: JSONException){
            e.printStackTrace()
        }
        return remoteLog
    }

    @Synchronized
    private fun pushStackedLog(jsonObj:JSONObject) {
        logDeque.add(jsonObj)
    }

    /**
     * Returns true when either flag is set and expiredDate is unset or not yet passed. Once the
     * expiry has passed, this call discards the buffer and clears both flags, so later calls
     * return false.
     */
    fun isActivate() : Boolean {
        var result=false
        if(isEnableRemoteLogging || isTemporaryAllowRemoteLogging) {
            result = true
            val expiredAt = expiredDate
            expiredAt?.let {
                val now = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time
                if (it.before(now)) {
                    discardStackedLog()
                    result = false
                }
            }
        }
        return result
    }

    /**
     * Must be paired with endRemoteLoggerProcess on the same thread, or log keeps ignoring that
     * thread.
     */
    fun beginRemoteLoggerProcess() {
        logBlockThreadsID.add(Thread.currentThread().id)
    }

    @Synchronized
    fun discardStackedLog() {
        isTemporaryAllowRemoteLogging = false
        isEnableRemoteLogging = false
        logDeque.clear()
    }

    fun endRemoteLoggerProcess() {
        logBlockThreadsID.remove(Thread.currentThread().id)
    }

    fun isEnableRemoteLogging() = isEnableRemoteLogging

    /**
     * Skips logging from a thread that is sending, so records produced by the transfer itself
     * don't refill logDeque while it drains.
     */
    fun log(level:String, tag:String, msg:String, isSDKLog:Boolean) {
        if( isThreadLock() )
            return

        if(isActivate()) {
            pushStackedLog(makeRemoteLog(level, tag, msg, isSDKLog))
        }
    }

    /**
     * Each initialization increments the stored launch count: the first run reads 0 and stores 1,
     * the second reads 1. It also starts the drain timer.
     */
    init {
        val sharedPref = HiveCoreInitProvider.initContext.getSharedPreferences(
            preferenceName, Context.MODE_PRIVATE)
        launchOrder = sharedPref.getLong(kLaunchOrder_StoreKey, 0)
        with(sharedPref.edit()) {
            putLong(kLaunchOrder_StoreKey, launchOrder+1)
            apply()
        }
        runLogProcess()
    }

    private fun runLogProcess(){
        // Polls every 10 ms after a 10 ms delay and drains only when the buffer has records.
        Timer("hiveRunLogProcess").schedule(object:
            TimerTask() {
            override fun run() {
                if(logDeque.isNotEmpty())
                    sendStackedLog()
            }
        }, 10, 10)
    }

    /**
     * Sends the head record, then removes it, one record at a time. Each send is bracketed by
     * begin/end so the sending thread's own logs are ignored.
     */
    @Synchronized
    internal fun sendStackedLog() {
        if(!isEnableRemoteLogging)
            return
        while(logDeque.isNotEmpty()) {
            beginRemoteLoggerProcess()
            AnalyticsLogTransfer.sendDebugLog(logDeque.first())
            logDeque.remove(logDeque.first())
            endRemoteLoggerProcess()
        }
    }

    /**
     * When the action URI is recognised, shows the agreement dialog and removes the extra so the
     * same intent isn't handled twice.
     */
    fun onNewIntent(activity: Activity, intent: Intent?) {
        intent?.getStringExtra("action")?.let { action ->
            if(saveTokenFromURI(action)) {
                remoteLoggingValidation(activity)
                intent?.removeExtra("action")
            }
        }
    }

    /**
     * Stores the token only and shows no dialog.
     */
    fun onResume(activity: Activity) {
        activity.intent?.getStringExtra("action")?.let { action ->
            if(saveTokenFromURI(action))
                activity.intent?.removeExtra("action")
        }
    }

    /**
     * Without a token, buffered records are dropped and temporary buffering stops.
     */
    fun remoteLoggingValidation(activity: Activity) {
        if (token == null || token.isNullOrBlank()) {
            discardStackedLog()
            LoggerImpl.e("HiveRemoteLoggerV2's token is empty.")
            return
        }
        showRemoteLogginAgreementAlert(activity)
    }

    fun saveTokenFromURI(strUri: String): Boolean {
        val result:Boolean
        val uri = Uri.parse(strUri)

        val scheme = uri.host
        val path = uri.path
        val params = uri.queryParameterNames

        if (scheme == "hive" &&
            path == "/debug/remoteloging") {
            val token = HashMap<String, String?>()

            for (p in params) {
                token[p] = uri.getQueryParameter(p)
            }
            this.token = token["token"]

            isTemporaryAllowRemoteLogging = true
            // Resets the base time that the session expiry is later computed from.
            tokenCatchTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time
            result = true
        }
        else {
            result = false
        }
        return result
    }

    /**
     * OK leads to verification and Cancel discards the buffer. The dialog is created and shown on
     * the UI thread.
     */
    private fun showRemoteLogginAgreementAlert(activity: Activity) {
        val alertBuilder = AlertDialog.Builder(activity)
        alertBuilder.setTitle(Resource.getString("hive_remotelogging_validation_title")).setMessage(Resource.getString("hive_remotelogging_validation_content"))
            .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener{ _, _ ->
                remoteLoggingAgreementAccept()
            })
            .setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener{ _, _ ->
                remoteLoggingAgreementReject()
            })

        activity.runOnUiThread {
            val dialog = alertBuilder.create()
            dialog.show()
        }
    }

    /**
     * Falls back to the current time and caches it, so repeated calls return the same base.
     */
    private fun getTokenCatchTime(): Date {
        return tokenCatchTime ?: run {
            val ret = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time
            tokenCatchTime = ret
            ret
        }
    }

    /**
     * Verifies the token against the recent account, or the current one if there is none. A
     * successful response sets the enable flag and expiry. If the flag ends up false, buffered
     * records are discarded; if true, the core Logger's logging and debug switches are turned on.
     */
    internal fun remoteLoggingAgreementAccept() {
        val token = token?.takeIf { it.isNotBlank() } ?: run {
            LoggerImpl.e("remoteLoggingValidation token is not exist!")
            return
        }

        val recentAccount = HiveLifecycle.getRecentHiveAccount() ?: HiveLifecycle.getAccount()
        verifyRemoteLogging(recentAccount, token) {
            if (it.getResponse().isSuccess) {
                try {
                    isEnableRemoteLogging = it.getResponse().verify
                    // Values of zero or less fall back to 10 minutes, so a token caught at 12:00
                    // with remainMinutes 0 expires at 12:10.
                    val expiredMin = it.getResponse().remainMinutes.let {
                        if (it<= kSESSION_TIME_INVALIDED) null
                        else it
                    } ?: kSESSION_DEFAULT_MINUTES

                    Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).run {
                        time = getTokenCatchTime()
                        add(Calendar.MINUTE, expiredMin)
                        expiredDate = time
                    }
                } catch (e: Exception) {
                    LoggerImpl.e("remoteLoggingValidation parsing boolean exception is occurred!")
                }
            }

            if (isEnableRemoteLogging) {
                Logger.loggingEnabled = true
                Logger.debugEnabled = true
            } else {
                discardStackedLog()
            }
        }
    }

    internal fun remoteLoggingAgreementReject() {
        discardStackedLog()
    }

    /**
     * Builds the verification request: app id (empty if unset), token, did from the account or
     * from the "authv4.did" property, and the certification key. A player id and Authorization
     * header are added only when the account has both vid and access token. Exceptions while
     * adding parameters are logged as warnings, and the request is still sent asynchronously,
     * passing the response object to callback.
     */
    fun verifyRemoteLogging(account: HiveLifecycle.HiveAccount, token:String, callback : (VerifyRemoteLogging)->Unit) {
        Protocol { VerifyRemoteLogging::class.java.newInstance() }.apply {
            val did = account.did ?: Property.INSTANCE.getValue("authv4.did")
            try {
                putParam(RequestKey.KEY_appid, Configuration.appId ?: "")
                putParam(RequestKey.KEY_token, token)
                putParam(RequestKey.KEY_did, did)
                account.vid?.let {
                    account.accessToken?.let { publicAccessToken ->
                        putParam(RequestKey.KEY_player_id, account.vid)
                        putHeader(RequestKey.KEY_Authorization, publicAccessToken)
                    }
                }

                val hiveCertificationKey = Configuration.hiveCertificationKey
                putParam(RequestKey.KEY_hive_certification_key, hiveCertificationKey)

            } catch (e: java.lang.Exception) {
                LoggerImpl.w("[AuthV4Network] connect Exception: $e")
            }
        }.requestAsyncDefault {
            callback.invoke(it)
        }
    }
}
