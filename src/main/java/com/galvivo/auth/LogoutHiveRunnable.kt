/*
 * Shows the logout dialog for an invalid login session and fails the pending login once the dialog
 * reports back. The dialog's result and data are ignored. The outcome is always INVALID_SESSION
 * with AuthInvalidAccountSession, sent to onLoginFinish with no account.
 */
package com.galvivo.auth

import com.prilerex.hiveprotocol.logincenter.Login
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.SocialDialog
import org.json.JSONObject

internal class LogoutHiveRunnable(
    private val login: Login,
    private val fApiName: String,
    private val listener: Auth.AuthLoginListener?
) : Runnable {
    override fun run() {
        val dialog =
            SocialDialog.logoutHive(HiveActivity.recentActivity, object :
                SocialHive.ShowHiveDialogDataListener {
                override fun onShowHiveDialogWithData(
                    result: ResultAPI,
                    jsonData: JSONObject?
                ) {

                    // Error code 10 labels the session "login center" in the logs, and any other
                    // code labels it "hive".
                    val type = if (login.response.errorCode == 10) "login center" else "hive"

                    // The message that carries the session key goes to wL and also becomes the
                    // result message, while the wR line leaves the key out.
                    val logMsg =
                        "[Login] [internalAccountLogin] invalid $type session : ${login.response.sessionKey}"
                    LoggerImpl.wL(Auth.TAG, logMsg)
                    LoggerImpl.wR(Auth.TAG, "[Login] [internalAccountLogin] invalid $type")

                    // Login state is reset before onLoginFinish, so anything it triggers sees no
                    // current account and no login in progress.
                    AuthImpl.loginType = Auth.LoginType.ACCOUNT
                    AuthImpl.currentAccount = null
                    AuthImpl.isLoginInProgress = false

                    AuthImpl.onLoginFinish(
                        ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidAccountSession, logMsg),
                        Auth.LoginType.ACCOUNT,
                        null,
                        null,
                        fApiName,
                        listener
                    )
                }
            })
        dialog.show()
    }
}
