/*
 * Runs an account login inside a hosted UI activity. On create it shows the login dialog, and each
 * dialog result either ends the login as cancelled or starts a login-center request whose reply
 * picks the outcome. A reply with a session key stores the account session. A reply without one
 * reports an account conflict for selection. Error replies clear the stored session, open a
 * maintenance popup, or report a failure. The activity is finished as soon as the dialog callback
 * returns, so the reply handlers use the main looper or HiveActivity.recentActivity instead of it.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.social.SocialDialog
import com.galvivo.social.SocialKeys
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util
import org.json.JSONObject

/**
 * fApiName and listener are passed unchanged to every onLoginFinish call and to the runnable or
 * lifecycle an error path starts, so the caller's listener gets the outcome of each path.
 */
internal class InternalAccountLoginLifecycle(private val fApiName: String, private val listener: Auth.AuthLoginListener) : OnActivityLifecycle() {

    /**
     * Assigned in onCreate and read in onDestroy, so onDestroy relies on onCreate having run
     * first.
     */
    lateinit var socialDialog: SocialDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        socialDialog = SocialDialog.loginHive(activity, object : SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(loginHiveResult: ResultAPI, jsonData: JSONObject?) {
            // Any non-success result from the dialog is treated as a user cancel and reported as
            // CANCELED.
            if (loginHiveResult.isSuccess) {
                // The request is asynchronous, so this block runs after activity.finish() below
                // has already been called.
                AuthNetwork.LoginCenter.login().requestAsyncDefault {
                    // The outer check is the transport result; the inner it.response.isSuccess is
                    // the server's verdict, and errorCode is only read when that verdict is false.
                    if (it.response.response.result.isSuccess) {
                        val did = Property.INSTANCE.getValue(AuthKeys.DID)
                        // Falls back to the literal "uid" when no UID is stored.
                        val uid = Property.INSTANCE.getValue(SocialKeys.UID, "uid")
                        if (it.response.isSuccess) {
                            // isBlank treats both an empty and an all-whitespace session key as
                            // missing.
                            if (it.response.sessionKey.isBlank()) {
                                //  No session key: the accounts conflict and the user has to select one
                                AuthImpl.recentSelectAccountUrl = it.response.url
                                // Both accounts go to the listener: the current one from the
                                // stored guest vid, the other from the vid in the reply, so the
                                // caller can choose between them.
                                val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
                                val currentAccount = Auth.Account(guestVid, null, did, null)
                                val accountData = Auth.Account(it.response.vid, uid, did, null)
                                val message = "[Login] [internalAccountLogin] Conflicting accounts : (current)guest vid = $currentAccount, used vid = $accountData"
                                LoggerImpl.dL(Auth.TAG, message)
                                LoggerImpl.dR(Auth.TAG, "[Login] [internalAccountLogin] Conflicting accounts")
                                AuthImpl.loginType = Auth.LoginType.SELECT
                                // The flag is cleared before onLoginFinish, so code run from the
                                // listener already sees no login in progress.
                                AuthImpl.isLoginInProgress = false
                                AuthImpl.onLoginFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, message), Auth.LoginType.SELECT, currentAccount, accountData, fApiName, listener)

                            } else {
                                //  (1) Save to Property (vid, vid_type, session_key, is_authorized)
                                Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
                                // The guest keys are blanked so only the account session stays
                                // stored; one writeProperties call persists all seven values
                                // together.
                                Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
                                Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
                                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, it.response.vid)
                                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "v1")
                                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, it.response.sessionKey)
                                Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, "true")
                                Property.INSTANCE.writeProperties()

                                //	(2) onResult(result,account)
                                LoggerImpl.i(Auth.TAG, "[Login] [internalAccountLogin] success.")
                                AuthImpl.loginType = Auth.LoginType.AUTO
                                // This must run before onLoginFinish, which is passed
                                // AuthImpl.currentAccount as read after this call.
                                AuthImpl.setCurrentAccount(Auth.Account(it.response.vid, uid, did, it.response.sessionKey))
                                AuthImpl.isLoginInProgress = false
                                AuthImpl.onLoginFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[Login] [internalAccountLogin] success."), Auth.LoginType.ACCOUNT, AuthImpl.currentAccount, null, fApiName, listener)
                            }
                        } else {
                            // Only codes 10 and 103 take this path. Any other code except 2000
                            // falls to the developer-error branch below.
                            if (it.response.errorCode == 10 || it.response.errorCode == 103) {
                                //  [10], [103]
                                //      (1) Remove the stored account session
                                //      (2) Continue on the main thread
                                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
                                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
                                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
                                Property.INSTANCE.writeProperties()
                                // isLoginInProgress stays set here. LogoutHiveRunnable receives
                                // the response and the listener, shows the hub logout and ends the
                                // login with INVALID_SESSION.
                                Handler(Looper.getMainLooper()).post(LogoutHiveRunnable(it, fApiName, listener))

                            } else if (it.response.errorCode == 2000) {
                                //	2000 User in blacklist : show the maintenance popup

                                val message = "[Login] [internalAccountLogin] black list user : ${it.response.blockMessage}"
                                LoggerImpl.w(Auth.TAG, message)

                                // blockAction 1 maps to EXIT; every other value, including 0, maps
                                // to DONE.
                                val actionType = when (it.response.blockAction) {
                                    1 -> Auth.AuthMaintenanceActionType.EXIT
                                    else -> Auth.AuthMaintenanceActionType.DONE
                                }
                                val maintenanceInfo = AuthImpl.AuthMaintenanceInfoInternal(it.response.blockTitle, it.response.blockMessage, it.response.blockHtmlMessage, it.response.blockButton, actionType, "", -1, it.response.customerButton, it.response.customerLink)
                                val intent = Intent().apply {
                                    putExtra("hive_ui_clear_background", true)
                                    // Orientation is read from the most recent activity, because
                                    // this lifecycle's activity has already been finished by the
                                    // time the reply arrives.
                                    putExtra("hive_ui_activity_orientation", if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                                }
                                // Reporting is handed to MaintenanceLifecycle, so
                                // isLoginInProgress stays set until the popup closes.
                                HiveUiActivity.launch(HiveActivity.recentActivity, intent, MaintenanceLifecycle(maintenanceInfo, it, uid, did, message, fApiName, listener))

                            } else {
                                // Covers every server error code not matched above.
                                LoggerImpl.w(Auth.TAG, "[Login] [internalAccountLogin] login developer error")
                                AuthImpl.isLoginInProgress = false
                                AuthImpl.onLoginFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthServerResponseNotSuccessful, "[Login] [internalAccountLogin] login developer error"), Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
                            }
                        }
                    } else {
                        // The transport result is put into the message, so the log and the
                        // listener both see why the request failed.
                        val message = "[Login] [internalAccountLogin] network error : ${it.response.response.result}"
                        LoggerImpl.w(Auth.TAG, message)
                        AuthImpl.isLoginInProgress = false
                        AuthImpl.onLoginFinish(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthNetworkErrorLoginCenterLogin, message), Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
                    }
                }

            } else {
                val message = "[Login] [internalAccountLogin] Hive Login canceled : $loginHiveResult"
                LoggerImpl.w(Auth.TAG, message)
                AuthImpl.isLoginInProgress = false
                AuthImpl.onLoginFinish(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthHIVESocialLoginCancelled, message), Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
            }
            // This runs for every dialog result, right after the request starts or the cancel is
            // reported, and not after the reply.
            activity.finish()
            }
        })
        socialDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // isCalledFinish false means the activity is being destroyed without the lifecycle's
        // finish having been recorded, so the dialog is closed here.
        if(!isCalledFinish) {
            socialDialog.dismiss()
        }
        super.onDestroy(activity)
    }

}
