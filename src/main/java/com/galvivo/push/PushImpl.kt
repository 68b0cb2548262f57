/*
 * Routes push work for the app. It forwards Activity lifecycle and login events to the remote push
 * services (FCM and ADM), keeps push preferences as string properties, and answers listener-based
 * push APIs. Those APIs first check the under-13 age gate and then whether either auth module is
 * ready, and report an error result to the listener if a check fails. Agreement flags (notice and
 * night) are saved by innerSetRemotePush, which then asks each remote push service to register its
 * token. initialize runs migration first, so a missing agreement can be filled from the server
 * before the services start. Local push changes run on a background coroutine scope.
 */
package com.galvivo.push

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.Push.LocalPush
import com.galvivo.Push.LocalPushListener
import com.galvivo.Push.PushSetting
import com.galvivo.Push.PushSettingListener
import com.galvivo.Push.RemotePush
import com.galvivo.Push.RemotePushListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Impl.AccountV4
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.push.PushKeys.IS_AGREE_NIGHT
import com.galvivo.push.PushKeys.IS_AGREE_NOTICE
import com.galvivo.push.PushKeys.IS_LOCAL_ENABLED_ON_RUNNING
import com.galvivo.push.PushKeys.IS_REMOTE_ENABLED_ON_RUNNING
import com.galvivo.push.PushKeys.REGID_AMAZON
import com.galvivo.push.PushKeys.REGID_FCM
import com.galvivo.push.PushKeys.USE_PUSH
import com.galvivo.push.PushKeys.USE_SOUND
import com.galvivo.push.PushKeys.USE_VIB
import com.galvivo.push.adm.ADM
import com.galvivo.push.fcm.FCM
import com.galvivo.push.local.LocalMessaging
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object PushImpl {
    /**
     * Each remote push service is built with its type, and getRegisterdId uses the type to choose
     * which stored registration id to read.
     */
    enum class RemotePushType {
        FCM,
        ADM
    }

    /**
     * Passed through sendPushCallback to PushConfig.sendReceivedPushWithCallback; nothing in this
     * object calls these methods directly.
     */
    interface PushCallback {
        fun onReceivedGCMPush(pushID: Int, remainPushCallback: Int)

        fun onReceivedLocalPush(pushID: Int, remainPushCallback: Int)
    }
    /**
     * With a SupervisorJob, a failed child coroutine does not cancel the scope, so one failing
     * local-push job does not stop later launches.
     */
    private val supervisorJob: CompletableJob = SupervisorJob()
    /**
     * Dispatchers.Default means work started here, including listener callbacks in
     * registerLocalPush, runs on a background thread, not the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default + supervisorJob)

    //---------- Remote Push List ----------
    var remotePushList = ArrayList<BaseRemotePush>()
    /**
     * Only setSenderIDs writes this field; initialize passes its own argument to the services
     * instead of reading it.
     */
    var senderIDsList : Array<String>? = null

    /**
     * Runs on first access to PushImpl, so Configuration.context must already be set by then. The
     * add order (FCM, then ADM) is the order every loop over remotePushList visits the services.
     */
    init {
        remotePushList.add(FCM(Configuration.context.applicationContext, RemotePushType.FCM))
        remotePushList.add(ADM(Configuration.context.applicationContext, RemotePushType.ADM))
    }

    /********************************************************************************************************
     * Base Methods
     ********************************************************************************************************/

    /**
     * Initializes every remote push service with the sender IDs and the cached account.
     */
    fun initialize(userSenderIDs: Array<String>?, cachedAccount: AccountV4) {
        LoggerImpl.iL(Push.TAG, "[PushImpl::initialize] cachedAccount : $cachedAccount")

        // Captured before migration, so the success log in the callback still names the original
        // caller even when the callback runs later from a network response.
        val methodName = LoggerImpl.getCallMethodName(2)

        // The loop runs right away when an agreement is already stored. Otherwise it runs after
        // the server reply, whether or not that reply succeeded.
        migration(cachedAccount) {
            for (push in remotePushList) {
                push.initialize(userSenderIDs, cachedAccount)
            }
            LoggerImpl.apiCallbackLog(Push.TAG, methodName, "Success")
        }
    }

    /**
     * Set senderIDs.
     *
     * @param userSenderIDs Set the `senderIDs`.<br></br>
     * `senderIDs` 설정
     */
    fun setSenderIDs(userSenderIDs: Array<String>?) {
        LoggerImpl.i(Push.TAG, "[setSenderIDs]")
        // Only stores the array; services that are already initialized are not updated by this
        // call.
        senderIDsList = userSenderIDs
    }

    /********************************************************************************************************
     * 에이전트 트리거 메서드
     ********************************************************************************************************/

    fun onStart(activity: Activity) {
        // Forwards each lifecycle hook unchanged to every service, in list order.
        for (remotePush in remotePushList) {
            remotePush.onStart(activity)
        }
    }

    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        for (remotePush in remotePushList) {
            remotePush.onCreate(activity, savedInstanceState)
        }
    }

    fun onResume(activity: Activity) {
        // 배지를 지우고 노티를 제거
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Clears every notification this app posted, plus the badge, whenever an Activity resumes,
        // and does this before the services get onResume.
        manager?.cancelAll()
        PushConfig.clearBadge(activity)

        for (remotePush in remotePushList) {
            remotePush.onResume(activity)
        }
    }

    fun onPause(activity: Activity) {
        for (remotePush in remotePushList) {
            remotePush.onPause(activity)
        }
    }

    fun onLogin() {
        for (remotePush in remotePushList) {
            remotePush.onLogin()
        }
    }

    fun onLogout() {
        for (remotePush in remotePushList) {
            remotePush.onLogout()
        }
    }

    fun onNewIntent(activity: Activity, intent: Intent?) {
        for (remotePush in remotePushList) {
            remotePush.onNewIntent(activity, intent)
        }
    }

    fun onStop(activity: Activity) {
        for (remotePush in remotePushList) {
            remotePush.onStop(activity)
        }
    }

    fun onDestroy(activity: Activity) {
        for (remotePush in remotePushList) {
            // The Activity is not forwarded; services get a plain onDestroy call.
            remotePush.onDestroy()
        }
    }//---------- 공통 데이터 ----------

    /**
     * Get the status of push.<br></br>
     * 현재 푸시의 상태를 알아옵니다.
     *
     * @return Running push status<br></br>
     * 현재 상태의 푸시
     */
    var push: Int
        get() {
            LoggerImpl.i(Push.TAG, "[getPush]")
            // A missing or empty value counts as 1 (enabled). The setter only ever writes "0" or
            // "1", and toInt parses either one.
            val strValue = Property.INSTANCE.getValue(USE_PUSH)
            return if (strValue.isNullOrEmpty()) {
                1
            } else strValue.toInt()
        }
        /**
         * Set the push.<br></br>
         * 푸시를 설정합니다.
         *
         * @param push Set the value you want.(0 = false, 1 = true)<br></br>
         * 원하는 값을 설정 (0 = 수신 거부, 1 = 수신)
         */
        set(push) {
            LoggerImpl.i(Push.TAG, "[setPush] set value : $push")
            // Any value other than exactly 1 is stored as "0". For example, setting 2 or -1 makes
            // the getter return 0.
            if (push == 1) {
                Property.INSTANCE.setValue(USE_PUSH, "1")
            } else {
                Property.INSTANCE.setValue(USE_PUSH, "0")
            }
        }
    /**
     * Same storage rules as push: 1 when unset, and any value other than 1 is stored as "0".
     */
    var vib: Int
        get() {
            LoggerImpl.i(Push.TAG, "[getVib]")
            val strValue = Property.INSTANCE.getValue(USE_VIB)
            return if (strValue.isNullOrEmpty()) {
                1
            } else strValue.toInt()
        }
        set(value) {
            LoggerImpl.i(Push.TAG, "[setVib] set value : $value")
            if (value == 1) {
                Property.INSTANCE.setValue(USE_VIB, "1")
            } else {
                Property.INSTANCE.setValue(USE_VIB, "0")
            }
        }
    /**
     * Same storage rules as push: 1 when unset, and any value other than 1 is stored as "0".
     */
    var sound: Int
        get() {
            LoggerImpl.i(Push.TAG, "[getSound]")
            val strValue = Property.INSTANCE.getValue(USE_SOUND)
            return if (strValue.isNullOrEmpty()) {
                1
            } else strValue.toInt()
        }
        set(value) {
            LoggerImpl.i(Push.TAG, "[setSound] set value : $value")
            if (value == 1) {
                Property.INSTANCE.setValue(USE_SOUND, "1")
            } else {
                Property.INSTANCE.setValue(USE_SOUND, "0")
            }
        }

    /**
     * Writes the remote and local running flags to the same value. Unlike setForegroundPush, it
     * does not call writeProperties.
     */
    fun setOperationOnRunning(isOn: Boolean) {
        LoggerImpl.i(Push.TAG, "[setOperationOnRunning] set value : $isOn")
        if (isOn) {
            Property.INSTANCE.setValue(IS_REMOTE_ENABLED_ON_RUNNING, "true")
            Property.INSTANCE.setValue(IS_LOCAL_ENABLED_ON_RUNNING, "true")
        } else {
            Property.INSTANCE.setValue(IS_REMOTE_ENABLED_ON_RUNNING, "false")
            Property.INSTANCE.setValue(IS_LOCAL_ENABLED_ON_RUNNING, "false")
        }
    }

    fun getOperationRemotePushOnRunning(): Int {
        LoggerImpl.i(Push.TAG, "[getOperationRemotePushOnRunning]")
        val strValue = Property.INSTANCE.getValue(IS_REMOTE_ENABLED_ON_RUNNING)
        return if (strValue.isNullOrEmpty()) {
            // An unset flag counts as enabled (1). A stored value gives 1 only when it is exactly
            // "true", so "TRUE" or "1" gives 0.
            1
        } else if (Property.INSTANCE.getValue(IS_REMOTE_ENABLED_ON_RUNNING).equals("true")) 1 else 0
    }

    /**
     * Changes only the remote flag; the local flag keeps whatever it held.
     */
    fun setOperationRemotePushOnRunning(isOn: Boolean) {
        LoggerImpl.i(Push.TAG, "[setOperationRemotePushOnRunning] set value : $isOn")
        if (isOn) {
            Property.INSTANCE.setValue(IS_REMOTE_ENABLED_ON_RUNNING, "true")
        } else {
            Property.INSTANCE.setValue(IS_REMOTE_ENABLED_ON_RUNNING, "false")
        }
    }

    fun getOperationLocalPushOnRunning(): Int {
        LoggerImpl.i(Push.TAG, "[getOperationLocalPushOnRunning]")
        val strValue = Property.INSTANCE.getValue(IS_LOCAL_ENABLED_ON_RUNNING)
        return if (strValue.isNullOrEmpty()) {
            1
        } else if (Property.INSTANCE.getValue(IS_LOCAL_ENABLED_ON_RUNNING).equals("true")) 1 else 0
    }

    fun setOperationLocalPushOnRunning(isOn: Boolean) {
        LoggerImpl.i(Push.TAG, "[setOperationLocalPushOnRunning] set value : $isOn")
        if (isOn) {
            Property.INSTANCE.setValue(IS_LOCAL_ENABLED_ON_RUNNING, "true")
        } else {
            Property.INSTANCE.setValue(IS_LOCAL_ENABLED_ON_RUNNING, "false")
        }
    }

    /********************************************************************************************************
     * 푸시 세팅
     ********************************************************************************************************/
    val registrationId: String?
        /**
         * Get RegistrationId.<br></br>
         * RegistrationId를 얻는다.
         *
         * @return RegistrationId<br></br>
         * RegistrationId를 얻는다.
         */
        get() {
            LoggerImpl.i(Push.TAG, "[getRegistrationId]")
            // Returns only the FCM id, and may be null when none is stored; the ADM id is read
            // through getRegisterdId.
            return Property.INSTANCE.getValue(REGID_FCM)
        }

    // Stored registration id of the given remote push service, or "" when none is stored.
    internal fun getRegisterdId(remotePushType: RemotePushType) = when (remotePushType) {
        RemotePushType.FCM -> Property.INSTANCE.getValue(REGID_FCM, "")
        RemotePushType.ADM -> Property.INSTANCE.getValue(REGID_AMAZON, "")
    }

    fun getRemotePush(remotePushListener: RemotePushListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)
        // The age gate is checked before initialization, so an under-13 device gets
        // PushAgeGateUnder13 even when the SDK is not set up. Both error callbacks run
        // synchronously on the caller's thread.
        if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(
                Push.TAG, "[getRemotePush] Push can't use because of age gate under 13 rule."
            )
            val api = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.PushAgeGateUnder13,
                "[getRemotePush] Push can't use because of age gate under 13 rule."
            )
            LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, api.toString())
            remotePushListener?.onPushToken(api, null)
        } else if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup) {
            // Either an initialized AuthImpl or a set-up AuthV4Impl is enough to pass this check.
            LoggerImpl.i(
                Push.TAG, "[getRemotePush] Need to initialize or setup the SDK first."
            )
            val api = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.PushNotInitialized,
                ""
            )
            LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, api.toString())
            remotePushListener?.onPushToken(api, null)
        } else {

            // Flags that were never stored read as "false", so a fresh install reports
            // RemotePush(false, false).
            val remotePush = RemotePush(
                Property.INSTANCE.getValue(IS_AGREE_NOTICE, "false").toBoolean(),
                Property.INSTANCE.getValue(IS_AGREE_NIGHT, "false").toBoolean()
            )
            LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, ResultAPI().toString())
            // Only the success callback is posted to the main looper. The token loop below
            // therefore usually runs on the caller's thread before the listener fires.
            Handler(Looper.getMainLooper()).post {
                remotePushListener?.onPushToken(ResultAPI(), remotePush)
            }

            for (push in remotePushList) {
                // Only services that report a pending token send it again. They get a null
                // RemotePush and the tag "getPush".
                if (push.isRequireSendToken) {
                    push.registerToken(null, "getPush")
                }
            }
        }

    }

    fun setRemotePush(remotePush: RemotePush?, remotePushListener: RemotePushListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)

        // The gates run in the same order as in getRemotePush, but here each error path returns
        // early. The listener is called only when it is non-null.
        if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(
                Push.TAG, "[setRemotePush] Push can't use because of age gate under 13 rule."
            )
            val api = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.PushAgeGateUnder13,
                "[setRemotePush] Push can't use because of age gate under 13 rule."
            )
            if (null != remotePushListener) {
                LoggerImpl.apiCallbackLog(Push.TAG, methodName, api.toString())
                remotePushListener.onPushToken(api, null)
            }
            return
        } else if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup) {
            LoggerImpl.i(Push.TAG, "[setRemotePush] Need to initialize or setup the SDK first.")
            val api = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.PushNotInitialized,
                ""
            )
            if (null != remotePushListener) {
                LoggerImpl.apiCallbackLog(Push.TAG, methodName, api.toString())
                remotePushListener.onPushToken(api, null)
            }

            return
        }

        // A null RemotePush gives INVALID_PARAM, and the listener gets that same null back.
        if (null == remotePush) {
            LoggerImpl.i(Push.TAG, "[setRemotePush] No pushToken")
            val api = ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.PushInvalidParamRemotePush,
                "Invalid Param (RemotePush)"
            )
            if (null != remotePushListener) {
                LoggerImpl.apiCallbackLog(Push.TAG, methodName, api.toString())
                remotePushListener.onPushToken(api, remotePush)
            }
            return
        } else {
            // Saves the flags and asks every service to register. The listener then gets success
            // synchronously with the same object, without waiting on any registration.
            innerSetRemotePush(remotePush, "setPush")
            remotePushListener?.onPushToken(ResultAPI(), remotePush)
        }
    }
    fun registerLocalPush(localPush: LocalPush?, listener: LocalPushListener?) {
        // The whole body, including the gates, runs on the Default dispatcher. The method returns
        // before any check is made, and the listener is called from a background thread.
        scope.launch {
            val callMethodName = LoggerImpl.getCallMethodName(2)
            if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
                LoggerImpl.i(
                    Push.TAG,
                    "[registerLocalPush] Push can't use because of age gate under 13 rule."
                )
                val api = ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.PushAgeGateUnder13,
                    "[registerLocalPush] Push can't use because of age gate under 13 rule."
                )
                LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, api.toString())
                listener?.onRegisterLocalPush(api, null)
            } else if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup) {
                val api = ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.PushNotInitialized,
                    ""
                )
                // Unlike the other branches, this result is not written to the API callback log.
                listener?.onRegisterLocalPush(api, null)
            } else if (null == localPush) {
                LoggerImpl.i(Push.TAG, "No LocalPush Data")
                val api = ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.PushInvalidParamLocalPush,
                    "No LocalPush Data"
                )
                LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, api.toString())
                listener?.onRegisterLocalPush(api, null)
            } else {
                // The LocalPush is converted to JSON before LocalMessaging gets it; on success the
                // listener receives the original object.
                LocalMessaging.registerLocalpush(localPush.toJSON())
                LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, ResultAPI().toString())
                listener?.onRegisterLocalPush(ResultAPI(), localPush)
            }
        }
    }

    fun unregisterLocalPush(noticeID: Int) {
        // Checks only the age gate, not initialization. Under the gate the call is only logged,
        // and there is no callback to report it.
        scope.launch {
            LoggerImpl.i(Push.TAG, "[unregisterLocalPush]")
            if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
                LoggerImpl.i(
                    Push.TAG,
                    "[unregisterLocalPush] Push can't use because of age gate under 13 rule."
                )
            } else {
                LocalMessaging.unRegisterLocalpush(noticeID)
            }
        }
    }

    fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {
        scope.launch {
            LoggerImpl.i(Push.TAG, "[unregisterLocalPushs]")
            if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
                LoggerImpl.i(
                    Push.TAG,
                    "[unregisterLocalPushs] Push can't use because of age gate under 13 rule."
                )
            } else {
                // The list is passed as given, including null.
                LocalMessaging.unregisterLocalPushes(noticeIDs)
            }
        }
    }

    fun unregisterAllLocalPush() {
        // Same gating as unregisterLocalPush: under the age gate nothing is removed and only a log
        // line is written.
        scope.launch {
            LoggerImpl.i(Push.TAG, "[unregisterAllLocalPush]")
            if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
                LoggerImpl.i(
                    Push.TAG,
                    "[unregisterAllLocalPush] Push can't use because of age gate under 13 rule."
                )
            } else {
                LocalMessaging.unRegisterAllLocalPush()
            }
        }
    }

    fun getForegroundPush(pushSettingListener: PushSettingListener?) {
        val methodName: String = LoggerImpl.getCallMethodName(2)
        if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(
                Push.TAG, "[getForegroundPush] Push can't use because of age gate under 13 rule."
            )
            val api: ResultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.PushAgeGateUnder13,
                "[getForegroundPush] Push can't use because of age gate under 13 rule."
            )
            LoggerImpl.apiCallbackLog(Push.TAG, methodName, api.toString())
            pushSettingListener?.onPushSetting(api, null)
        } else if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup) {
            val api: ResultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.PushNotInitialized,
                ""
            )
            pushSettingListener?.onPushSetting(api, null)
        } else {
            // Unset flags default to "true", so a fresh install reports both remote and local push
            // as enabled while running. This matches the 1 default of the getOperation methods.
            val setting: PushSetting = PushSetting(
                Property.INSTANCE.getValue(IS_REMOTE_ENABLED_ON_RUNNING, "true").toBoolean(),
                Property.INSTANCE.getValue(IS_LOCAL_ENABLED_ON_RUNNING, "true").toBoolean()
            )
            // Every branch of this method calls the listener synchronously on the caller's thread.
            pushSettingListener?.onPushSetting(ResultAPI(), setting)
        }
    }

    fun setForegroundPush(pushSetting: PushSetting, pushSettingListener: PushSettingListener?) {
        val methodName: String = LoggerImpl.getCallMethodName(2)
        if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(
                Push.TAG, "[setForegroundPush] Push can't use because of age gate under 13 rule."
            )
            val api: ResultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.PushAgeGateUnder13,
                "[setForegroundPush] Push can't use because of age gate under 13 rule."
            )
            LoggerImpl.apiCallbackLog(Push.TAG, methodName, api.toString())
            pushSettingListener?.onPushSetting(api, null)
        } else if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup) {
            val api: ResultAPI = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.PushNotInitialized,
                ""
            )
            pushSettingListener?.onPushSetting(api, null)
        } else {
            // Booleans are stored as "true" or "false", which is the exact form the getters and
            // getForegroundPush compare against.
            Property.INSTANCE.setValue(
                IS_REMOTE_ENABLED_ON_RUNNING,
                pushSetting.isRemotePushEnabledWhileRunning.toString()
            )
            Property.INSTANCE.setValue(
                IS_LOCAL_ENABLED_ON_RUNNING,
                pushSetting.isLocalPushEnabledWhileRunning.toString()
            )
            // Flushes both flags before reading them back.
            Property.INSTANCE.writeProperties()
            // Re-runs the gates, which pass at this point, and reports the values as re-read from
            // storage rather than echoing the pushSetting argument.
            getForegroundPush(pushSettingListener)
        }
    }

    fun sendPushCallback(pushCallback: PushCallback) {
        LoggerImpl.i(Push.TAG, "[sendPushCallback]")
        // Only hands the callback to PushConfig; no check is made here.
        PushConfig.sendReceivedPushWithCallback(pushCallback)
    }

    /********************************************************************************************************
     * UI 관련
     ********************************************************************************************************/

    fun onAgreement(showed: Boolean, remotePush: RemotePush?) {
        LoggerImpl.i(Push.TAG, "[onAgreement] showed : $showed, remotePush : $remotePush")
        // A null RemotePush does nothing, and no flag is touched.
        if (null == remotePush) return

        // Saves when the dialog was shown, or when the notice flag has never been stored;
        // "notFoundKey" is the default that marks it as missing. For example, showed=false with a
        // stored "false" leaves everything as it is.
        if (showed || Property.INSTANCE.getValue(IS_AGREE_NOTICE, "notFoundKey") == "notFoundKey") {
            innerSetRemotePush(remotePush, "agreement")
        }
    }

    /** ********************************************************************************************************
     *
     * 내부 메소드
     */
    /** **********************************************************************************************************  */
    private fun innerSetRemotePush(remotePush: RemotePush?, tag: String) {
        // A null RemotePush returns before any property is written or any service is contacted.
        if (null == remotePush) return

        // The flags are saved and flushed before the loop, so the agreement persists even if a
        // registerToken call below throws.
        Property.INSTANCE.setValue(IS_AGREE_NOTICE, if (remotePush.isAgreeNotice) "true" else "false")
        Property.INSTANCE.setValue(IS_AGREE_NIGHT, if (remotePush.isAgreeNight) "true" else "false")
        Property.INSTANCE.writeProperties()

        for (push in remotePushList) {
            // Every service gets the same RemotePush and the caller's tag ("setPush" or
            // "agreement").
            push.registerToken(remotePush, tag)
        }
    }

    /**
     * Fetches the agreement from the server when none is stored locally, then runs the callback.
     */
    private fun migration(cachedAccount: AccountV4, callback: () -> Unit) {
        val isAgeNotice = Property.INSTANCE.getValue(IS_AGREE_NOTICE)
        // A blank value also counts as missing, so the server is asked only when no usable
        // agreement is stored locally.
        if (isAgeNotice.isNullOrBlank()) {
            LoggerImpl.i(Push.TAG, "[getRemotePush] migration...")
            PushNetwork.agreementInfo(cachedAccount) { agreementInfo ->
                if (agreementInfo.getResponse().isSuccess) {
                    // 값을 체크
                    val isAgeNotice = Property.INSTANCE.getValue(IS_AGREE_NOTICE)
                    if (isAgeNotice.isNullOrBlank()) {
                        // A server value of 1 becomes "true"; any other value, such as 0 or 2,
                        // becomes "false".
                        Property.INSTANCE.setValue(
                            IS_AGREE_NOTICE,
                            if (agreementInfo.getResponse().notice == 1) "true" else "false"
                        )
                        Property.INSTANCE.setValue(
                            IS_AGREE_NIGHT,
                            if (agreementInfo.getResponse().night == 1) "true" else "false"
                        )
                        Property.INSTANCE.writeProperties()
                        LoggerImpl.i(Push.TAG, "[getRemotePush] migration success.")
                    }
                }
                // Runs on success and on failure, so initialize always goes on to the services
                // even when the agreement request fails.
                callback.invoke()
            }
        } else {
            // An agreement is already stored, so no request is made and the callback runs
            // synchronously.
            callback.invoke()
        }
    }
}
