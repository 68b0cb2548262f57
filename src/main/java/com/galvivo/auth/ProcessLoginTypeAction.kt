/*
 * Turns a PreLogin reply into the result of auth initialization. A transport failure ends
 * initialization with a network error code. Otherwise the login type starts as GUEST and
 * authorization starts from the local flag. Both switch to ACCOUNT and true, and the authorized
 * flag is saved, only when the server returns a non-blank vid, platform and uid.
 */
package com.galvivo.auth

import com.prilerex.hiveprotocol.logincenter.PreLogin
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.base.Property

internal class ProcessLoginTypeAction(
    private val localIsAuthorized: Boolean,
    private val did: String?,
    private val isPGSLogin: Boolean,
    private val playerName: String?,
    private val playerId: String?,
    private val cachedVid: String?
): (PreLogin) -> Unit{
    override fun invoke(it: PreLogin) {
        // This checks the transport-level result, which is separate from the reply's own isSuccess
        // tested below.
        if (!it.response.response.result.isSuccess) {
            AuthImpl.onInitializeFinish(
                ResultAPI(
                    ResultAPI.UNDEFINED,
                    ResultAPI.Code.AuthNetworkErrorProcessLoginType, ""
                ), null
            )
            return
        }

        var isAuthorized: Boolean = localIsAuthorized
        var loginType: Auth.LoginType = Auth.LoginType.GUEST
        if (it.response.isSuccess) {
            // If any one of the three fields is blank, for example a blank uid with a valid vid,
            // the login stays GUEST.
            if (!(it.response.vid.isBlank() || it.response.platform.isBlank() || it.response.uid.isBlank())) {
                // 계정 연동됨
                Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, true.toString())
                Property.INSTANCE.writeProperties()

                loginType = Auth.LoginType.ACCOUNT
                isAuthorized = true
            }
        }

        // A good transport with a failed or incomplete reply still finishes as GUEST and keeps
        // localIsAuthorized; cachedVid is passed through unchanged.
        AuthImpl.onInitializeFinish(
            Auth.AuthInitResult(
                isAuthorized,
                loginType,
                did,
                isPGSLogin,
                playerName,
                playerId
            ), cachedVid
        )

    }


}
