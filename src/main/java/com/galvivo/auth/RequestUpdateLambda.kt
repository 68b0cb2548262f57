/*
 * Handles the Update response that completes a login-center account selection. A transport failure
 * ends the login with a network error. A server success replaces the guest credentials with
 * account credentials, both in persisted properties and in the in-memory account. Error code 2000
 * launches a maintenance dialog through HiveUiActivity and holds back the result until that dialog
 * is dismissed. Any other server failure ends the login with a response error. Every outcome
 * clears isLoginInProgress before reporting through AuthImpl.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import com.prilerex.hiveprotocol.logincenter.Update
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.social.SocialKeys
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util

/**
 * Implements Function1 so an instance can be passed where an Update callback lambda is expected;
 * fApiName and listener pass through unchanged to every AuthImpl result call.
 */
internal class RequestUpdateLambda(private val fApiName: String, private val listener: Auth.AuthLoginListener) : Function1<Update, Unit> {
    override fun invoke(it: Update) {
        val resultAPI: ResultAPI
        // This outer check is the transport outcome; it.response.isSuccess below is the server's
        // own verdict and is checked only when the transport succeeded.
        if (it.response.response.result.isSuccess) {
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            // uid falls back to the literal "uid" when no UID is stored; did and uid are read once
            // here and reused by both the success path and the blacklist path.
            val uid = Property.INSTANCE.getValue(SocialKeys.UID, "uid")

            if (it.response.isSuccess) {
                // The guest VID, type and session key are blanked while the account values are
                // set, so the stored state now points only at the account; writeProperties
                // persists all seven values as one batch.
                Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
                Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
                Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, it.response.vid)
                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "v1")
                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, it.response.sessionKey)
                Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, true.toString())
                Property.INSTANCE.writeProperties()
                LoggerImpl.i(Auth.TAG, "[selectLogin] success.")

                // memory cache
                AuthImpl.loginType = Auth.LoginType.AUTO
                // The in-memory account mirrors the values just stored, and currentAccount is read
                // back from AuthImpl for the success callback.
                AuthImpl.setCurrentAccount(Auth.Account(it.response.vid, uid, did, it.response.sessionKey))
                AuthImpl.isLoginInProgress = false

                AuthImpl.onLoginFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[selectLogin] success."), Auth.LoginType.ACCOUNT, AuthImpl.currentAccount, null, fApiName, listener)

            } else {
                // 블랙리스트 대응
                if (it.response.errorCode == 2000) {
                    val logMsg = "[Login] [selectLogin] black list user : ${it.response.blockMessage}"
                    LoggerImpl.w(Auth.TAG, logMsg)

                    // blockAction 1 maps to EXIT and any other value, for example 0, maps to DONE;
                    // url is blank and remainingTime is -1 for this notice.
                    val info = AuthImpl.AuthMaintenanceInfoInternal(
                            title = it.response.blockTitle,
                            message = it.response.blockMessage,
                            htmlMessage = it.response.blockHtmlMessage,
                            button = it.response.blockButton,
                            action = if (it.response.blockAction == 1) Auth.AuthMaintenanceActionType.EXIT else Auth.AuthMaintenanceActionType.DONE,
                            url = "",
                            remainingTime = -1,
                            customerButton = it.response.customerButton,
                            customerLink = it.response.customerLink)

                    val intent = Intent()
                    // The orientation is copied from HiveActivity.recentActivity, so the dialog
                    // activity opens in the same portrait or landscape orientation with sensor
                    // rotation.
                    intent.putExtra("hive_ui_activity_orientation", if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)

                    HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle(){
                        private lateinit var dialog : MaintenanceDialog

                        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                            super.onCreate(activity, savedInstanceState)
                            dialog = MaintenanceDialog(activity, info, object : MaintenanceDialog.OnDismissListener {
                                override fun onDismiss(dialog: DialogInterface) {
                                    // memory cache
                                    AuthImpl.loginType = Auth.LoginType.AUTO
                                    // Unlike the success path, nothing is written to Property
                                    // here; the account is set only in memory from the response
                                    // before AuthUserInBlacklist is reported.
                                    AuthImpl.setCurrentAccount(Auth.Account(it.response.vid, uid, did, it.response.sessionKey))
                                    AuthImpl.isLoginInProgress = false

                                    activity.finish()
                                    AuthImpl.onLoginFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthUserInBlacklist, logMsg), Auth.LoginType.ACCOUNT, AuthImpl.currentAccount, null, fApiName, listener)
                                }

                                override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
                                    // A button dismissal neither changes loginType nor sets an
                                    // account, and it reports through onLoginFail. TIMEOVER,
                                    // OPEN_URL and EXIT map to codes ending in _DoExit, DONE maps
                                    // to AuthUserInBlacklistActionDone, and any other action maps
                                    // to the default _DoExit code.
                                    AuthImpl.isLoginInProgress = false

                                    activity.finish()
                                    AuthImpl.onLoginFail(when (buttonAction) {
                                        Auth.AuthMaintenanceActionType.TIMEOVER -> ResultAPI(ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, logMsg)
                                        Auth.AuthMaintenanceActionType.OPEN_URL -> ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, logMsg)
                                        Auth.AuthMaintenanceActionType.EXIT -> ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, logMsg)
                                        Auth.AuthMaintenanceActionType.DONE -> ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionDone, logMsg)
                                        else -> ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, logMsg)
                                    }, Auth.LoginType.ACCOUNT, fApiName, listener)
                                }
                            })
                            dialog.show()
                        }

                        override fun onDestroy(activity: Activity) {
                            // As in the other lifecycles, the dialog is dismissed only when
                            // isCalledFinish is false.
                            if (!isCalledFinish) dialog.dismiss()
                            super.onDestroy(activity)
                        }
                    })
                    // Returning here skips the generic error reporting below, so the result is
                    // delivered only by the dialog callbacks.
                    return
                }

                LoggerImpl.i(Auth.TAG, "[selectLogin] UpdateUser error.")

                // memory cache
                AuthImpl.loginType = Auth.LoginType.AUTO
                AuthImpl.isLoginInProgress = false

                // A server failure other than the blacklist case ends with RESPONSE_FAIL and no
                // account.
                resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthServerResponseNotSuccessful, "[selectLogin] UpdateUser error.")
                AuthImpl.onLoginFinish(resultAPI, Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
            }

        } else {
            // The transport result is embedded in one message that feeds both the log and the
            // ResultAPI.
            val logMsg = "[selectLogin] UpdateUser network error : ${it.response.response.result}"
            LoggerImpl.i(Auth.TAG, logMsg)

            // memory cache
            AuthImpl.loginType = Auth.LoginType.AUTO
            AuthImpl.isLoginInProgress = false

            resultAPI = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthNetworkErrorRequestUpdate, logMsg)
            AuthImpl.onLoginFinish(resultAPI, Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
        }
    }
}
