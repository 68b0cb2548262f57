/*
 * Posted by SignInProfileCallback to the main looper. It logs the API callback and passes the
 * sign-in result and player to the listener, like SignInResultRunnable but without the GDPR check
 * before it.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

/**
 * The path used when the player has no HIVE provider entry. The result is logged even when the
 * listener is null.
 */
internal class SignInWithoutProfileRunnable(val fApiName: String,
                                                            val result: ResultAPI,
                                                            val listener: AuthV4.AuthV4SignInListener?,
                                                            val playerInfo: AuthV4.PlayerInfo
) : Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener?.onAuthV4SignIn(result, playerInfo)
    }
}
