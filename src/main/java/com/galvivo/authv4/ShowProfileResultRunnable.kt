/*
 * Logs a ResultAPI as the callback for fApiName and passes it to the profile listener, the same
 * way ShowProfileFailureRunnable does. It runs on whichever thread executes it.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class ShowProfileResultRunnable(
    val fApiName: String,
    val result: ResultAPI,
    val listener: AuthV4.AuthV4ShowProfileListener
) : Runnable {

    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowProfile(result)
    }
}
