/*
 * Reports a finished login. It logs the API name and the result text, then passes the result,
 * login type, current account and used account to the listener, if one is given. Because it is a
 * Runnable, the caller chooses the thread it runs on.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class LoginFinishRunnable(
    private val fApiName: String,
    private val result: ResultAPI,
    private val listener: Auth.AuthLoginListener?,
    private val loginType: Auth.LoginType?,
    private val currentAccount: Auth.Account?,
    private val usedAccount: Auth.Account?
): Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
        listener?.onAuthLogin(result, loginType, currentAccount, usedAccount)
    }
}
