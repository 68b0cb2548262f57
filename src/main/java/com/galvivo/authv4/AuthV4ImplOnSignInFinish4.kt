/*
 * Turns a sign-out completion into a sign-in callback, logging the result and forwarding it with
 * the stored player info.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class AuthV4ImplOnSignInFinish4(val fApiName: String,
                                         val listener: AuthV4.AuthV4SignInListener?,
                                         val playerInfo: AuthV4.PlayerInfo
) : AuthV4.AuthV4SignOutListener {
    override fun onAuthV4SignOut(result: ResultAPI) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        // With a null listener the result is only logged.
        listener?.onAuthV4SignIn(result, playerInfo)
    }
}
