/*
 * Reports a logout result. It logs the API name and the result text, then notifies the logout
 * listener if one was given.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class LogoutFinishRunnable(
    private val fApiName: String,
    private val result: ResultAPI,
    private val listener: Auth.AuthLogoutListener?
): Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
        listener?.onAuthLogout(result)
    }

}
