/*
 * Logs the disconnect callback with the API name, then hands the result to the disconnect listener
 * when one is set. Being a Runnable, it can be posted to a chosen thread.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class OnDisconnectFinishRunnable(
        private val apiName: String,
        private val result: ResultAPI,
        private val listener: AuthV4.AuthV4DisconnectListener?
) : Runnable {

    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
        listener?.onAuthV4Disconnect(result)
    }
}
