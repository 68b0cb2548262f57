/*
 * Posted by SignInSessionCallback when the session request fails or returns a blank hive session;
 * the listener is optional and the log line is written either way.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

/**
 * Delivers a failed sign-in on the main looper, logging it first.
 */
internal class SignInSessionFailRunnable(
    val fApiName: String,
    val resultApi: ResultAPI,
    val listener: AuthV4.AuthV4SignInListener?,
) : Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
        listener?.onAuthV4SignIn(resultApi, null)
    }
}
