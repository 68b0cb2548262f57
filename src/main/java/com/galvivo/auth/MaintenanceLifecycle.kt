/*
 * Runs as an activity lifecycle callback that hosts the maintenance dialog for a login ending in
 * blacklist result codes. The dialog is built in onCreate from the maintenance info and shown
 * immediately. In onDestroy it is dismissed unless isCalledFinish is set. Both dismiss paths clear
 * isLoginInProgress and finish the activity before reporting. A plain dismiss reports failure
 * through onLoginFinish with an account built from the login response. A button dismiss maps the
 * button action to a failure code for onLoginFail.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import com.prilerex.hiveprotocol.logincenter.Login
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.ui.OnActivityLifecycle

internal class MaintenanceLifecycle(
    private val authMaintenanceInfo: AuthImpl.AuthMaintenanceInfoInternal,
    private val login: Login,
    private val uid: String,
    private val did: String?,
    private val logMsg: String,
    private val fApiName: String,
    private val listener: Auth.AuthLoginListener?
) : OnActivityLifecycle() {

    /**
     * The dialog is set only in onCreate, so reaching onDestroy without onCreate would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var dialog: MaintenanceDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = MaintenanceDialog(
            activity,
            authMaintenanceInfo,
            object :
                MaintenanceDialog.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface) {
                    // Even on this failure path, loginType becomes AUTO and currentAccount is
                    // filled from the response vid, uid, did and session key. That account is
                    // passed to onLoginFinish, while the reported login type is ACCOUNT.
                    AuthImpl.loginType = Auth.LoginType.AUTO
                    AuthImpl.currentAccount = Auth.Account(
                        login.response.vid,
                        uid,
                        did,
                        login.response.sessionKey
                    )
                    AuthImpl.isLoginInProgress = false
                    activity.finish()
                    AuthImpl.onLoginFinish(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthUserInBlacklist, logMsg
                        ),
                        Auth.LoginType.ACCOUNT,
                        AuthImpl.currentAccount,
                        null,
                        fApiName,
                        listener
                    )
                }

                override fun onDismissWithButtonAction(
                    dialog: DialogInterface,
                    buttonAction: Auth.AuthMaintenanceActionType
                ) {
                    // Unlike a plain dismiss, this path leaves loginType and currentAccount
                    // unchanged.
                    AuthImpl.isLoginInProgress = false
                    activity.finish()
                    // TIMEOVER, OPEN_URL, EXIT and DONE each get their own code, and any other
                    // action type falls back to the default exit code. Of these codes, only DONE's
                    // lacks the _DoExit suffix.
                    AuthImpl.onLoginFail(
                        when (buttonAction) {
                            Auth.AuthMaintenanceActionType.TIMEOVER ->
                                ResultAPI(
                                    ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, logMsg
                                )
                            Auth.AuthMaintenanceActionType.OPEN_URL ->
                                ResultAPI(
                                    ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, logMsg
                                )
                            Auth.AuthMaintenanceActionType.EXIT ->
                                ResultAPI(
                                    ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, logMsg
                                )
                            Auth.AuthMaintenanceActionType.DONE ->
                                ResultAPI(
                                    ResultAPI.Code.AuthUserInBlacklistActionDone, logMsg
                                )
                            else ->
                                ResultAPI(
                                    ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, logMsg
                                )
                        },
                        Auth.LoginType.ACCOUNT,
                        fApiName,
                        listener
                    )
                }
            })
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            // Dismissing here keeps the dialog window from outliving a destroyed activity.
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
