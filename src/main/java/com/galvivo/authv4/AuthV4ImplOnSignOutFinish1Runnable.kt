/*
 * Defers delivery of a sign-out result as a Runnable: running it logs the result, then passes it
 * to the listener if one is set.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class AuthV4ImplOnSignOutFinish1Runnable(
    val fApiName: String,
    val result: ResultAPI,
    val listener: AuthV4.AuthV4SignOutListener?,
) : Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener?.onAuthV4SignOut(result)
    }
}
