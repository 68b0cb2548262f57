/*
 * Reports a failed login. It logs the API name and the result text, then calls the listener, if
 * any, with the login type and null for both the current and the used account.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class LoginFailRunnable(
    private val fApiName: String,
    private val result: ResultAPI,
    private val listener: Auth.AuthLoginListener?,
    private val loginType: Auth.LoginType?
): Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
        listener?.onAuthLogin(result, loginType, null, null)
    }

}
