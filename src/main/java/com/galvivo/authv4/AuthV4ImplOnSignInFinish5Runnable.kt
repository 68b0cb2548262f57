/*
 * Wraps a finished sign-in result in a Runnable so whoever executes it delivers it: it is logged,
 * then sent with the player info to the listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class AuthV4ImplOnSignInFinish5Runnable(val fApiName: String,
                                                 val result: ResultAPI,
                                                 val listener: AuthV4.AuthV4SignInListener?,
                                                 val playerInfo: AuthV4.PlayerInfo
) : Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        // Skipped when listener is null.
        listener?.onAuthV4SignIn(result, playerInfo)
    }
}
