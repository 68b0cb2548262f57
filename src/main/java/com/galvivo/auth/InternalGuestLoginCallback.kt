/*
 * Handles the login-center reply to a guest login, as a function object called with the GuestLogin
 * reply. A transport failure, a success, error code 10, error code 2000 and any other error each
 * lead to their own outcome. Success stores the guest session, clears the account session, sets
 * the current account and reports GUEST. Code 2000 opens a maintenance dialog in a hosted UI
 * activity, and the result is only reported when that dialog is dismissed. Each reporting path
 * clears isLoginInProgress before it calls the listener.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import com.prilerex.hiveprotocol.logincenter.GuestLogin
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util

/**
 * Implementing (GuestLogin) -> Unit lets an instance be passed anywhere a lambda of that type is
 * taken, carrying fApiName and listener with it.
 */
internal class InternalGuestLoginCallback(private val fApiName: String, private val listener: Auth.AuthLoginListener) : (GuestLogin) -> Unit {

    override fun invoke(it: GuestLogin) {
        // The outer check is the transport result; it.response.isSuccess is the server's verdict.
        if (it.response.response.result.isSuccess) {
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            if (it.response.isSuccess) {
                //	(1) save to property (vid, vid_type, session_key)
                Property.INSTANCE.setValue(AuthKeys.GUEST_VID, it.response.vid)
                Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "v1")
                Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, it.response.sessionKey)
                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
                Property.INSTANCE.writeProperties()

                //	(2) report the result with the guest account
                LoggerImpl.i(Auth.TAG, "[Login] [internalGuestLogin] success")
                AuthImpl.loginType = Auth.LoginType.AUTO
                // Set before onLoginFinish, which is passed AuthImpl.currentAccount as read
                // afterwards.
                AuthImpl.setCurrentAccount(Auth.Account(it.response.vid, null, did, it.response.sessionKey))
                AuthImpl.isLoginInProgress = false
                AuthImpl.onLoginFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[Login] [internalGuestLogin] success"), Auth.LoginType.GUEST, AuthImpl.currentAccount, null, fApiName, listener)

            } else {
                if (it.response.errorCode == 10) {
                    //	(1) remove session key

                    Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
                    Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
                    Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
                    Property.INSTANCE.writeProperties()

                    //	(2) report INVALID_SESSION
                    LoggerImpl.w(Auth.TAG, "[Login] [internalGuestLogin] invalid session")
                    AuthImpl.loginType = Auth.LoginType.ACCOUNT
                    // The current account keeps the reply's vid but has no session key, so the
                    // listener receives that vid together with INVALID_SESSION.
                    AuthImpl.setCurrentAccount(Auth.Account(it.response.vid, null, did, null))
                    AuthImpl.isLoginInProgress = false
                    AuthImpl.onLoginFinish(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidGuestSession, "[Login] [internalGuestLogin] invalid session"), Auth.LoginType.GUEST, AuthImpl.currentAccount, null, fApiName, listener)

                } else if (it.response.errorCode == 2000) {
                    //	2000 User in blacklist : show the maintenance popup

                    val message = "[Login] [internalGuestLogin] black list user : ${it.response.blockMessage}"
                    LoggerImpl.w(Auth.TAG, message)

                    // blockAction 1 maps to EXIT; any other value maps to DONE.
                    val actionType = when (it.response.blockAction) {
                        1 -> Auth.AuthMaintenanceActionType.EXIT
                        else -> Auth.AuthMaintenanceActionType.DONE
                    }
                    val maintenanceInfo = AuthImpl.AuthMaintenanceInfoInternal(it.response.blockTitle, it.response.blockMessage, it.response.blockHtmlMessage, it.response.blockButton, actionType, "", -1, it.response.customerButton, it.response.customerLink)
                    val intent = Intent().apply {
                        putExtra("hive_ui_activity_orientation", if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                    }
                    // The maintenance dialog needs an activity, so it is built in the onCreate of
                    // a hosted UI activity; the login result is reported from the dialog's dismiss
                    // callbacks.
                    HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle() {

                        // Assigned in onCreate and read in onDestroy.
                        lateinit var dialog: MaintenanceDialog

                        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                            super.onCreate(activity, savedInstanceState)

                            dialog = MaintenanceDialog(activity, maintenanceInfo, object : MaintenanceDialog.OnDismissListener {

                                // A plain dismiss sets the current account from the reply's vid
                                // and session key, then reports RESPONSE_FAIL with
                                // AuthUserInBlacklist through onLoginFinish.
                                override fun onDismiss(dialog: DialogInterface) {
                                    AuthImpl.loginType = Auth.LoginType.AUTO
                                    AuthImpl.setCurrentAccount(Auth.Account(it.response.vid, null, did, it.response.sessionKey))
                                    AuthImpl.isLoginInProgress = false
                                    // The hosted activity is finished before the listener is
                                    // called.
                                    activity.finish()
                                    AuthImpl.onLoginFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthUserInBlacklist, message), Auth.LoginType.GUEST, AuthImpl.currentAccount, null, fApiName, listener)
                                }

                                // A button dismiss reports through onLoginFail and leaves the
                                // current account and the login type as they were.
                                override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
                                    AuthImpl.isLoginInProgress = false
                                    activity.finish()
                                    // For example, the EXIT button gives
                                    // AuthUserInBlacklistActionExit_DoExit and DONE gives
                                    // AuthUserInBlacklistActionDone; any action not listed gives
                                    // the Default_DoExit code.
                                    val result = when (buttonAction) {
                                        Auth.AuthMaintenanceActionType.TIMEOVER -> ResultAPI(ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, message)
                                        Auth.AuthMaintenanceActionType.OPEN_URL -> ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, message)
                                        Auth.AuthMaintenanceActionType.EXIT -> ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, message)
                                        Auth.AuthMaintenanceActionType.DONE -> ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionDone, message)
                                        else -> ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, message)
                                    }
                                    AuthImpl.onLoginFail(result, Auth.LoginType.GUEST, fApiName, listener)
                                }

                            })
                            dialog.show()
                        }

                        override fun onDestroy(activity: Activity) {
                            // The dialog is closed only when the activity is destroyed without the
                            // lifecycle's finish having been recorded.
                            if (!isCalledFinish) {
                                dialog.dismiss()
                            }
                            super.onDestroy(activity)
                        }

                    })

                } else {
                    // Covers every server error code other than 10 and 2000.
                    LoggerImpl.w(Auth.TAG, "[Login] [internalGuestLogin] guest login developer error.")
                    AuthImpl.isLoginInProgress = false
                    AuthImpl.onLoginFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthServerResponseNotSuccessful, "[Login] [internalGuestLogin] guest login developer error."), Auth.LoginType.GUEST, null, null, fApiName, listener)
                }
            }
        } else {
            // Reached when the transport itself failed; no stored properties are changed.
            LoggerImpl.w(Auth.TAG, "[Login] [internalGuestLogin] network error.")
            AuthImpl.isLoginInProgress = false
            AuthImpl.onLoginFinish(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthNetworkErrorGuestLogin, "[Login] [internalGuestLogin] network error."), Auth.LoginType.GUEST, null, null, fApiName, listener)
        }
    }

}
