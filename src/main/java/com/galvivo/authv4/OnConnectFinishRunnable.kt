/*
 * Logs the connect callback with the API name. Then, if a listener is set, it passes the listener
 * the result and the conflicting player, which may be null.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class OnConnectFinishRunnable(
        private val apiName: String,
        private val result: ResultAPI,
        private val listener: AuthV4.AuthV4ConnectListener?,
        private val conflictPlayer: AuthV4.PlayerInfo?
) : Runnable {

    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
        listener?.onAuthV4Connect(result, conflictPlayer)
    }
}
