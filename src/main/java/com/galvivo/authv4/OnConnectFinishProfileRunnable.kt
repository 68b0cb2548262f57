/*
 * Runs on the main looper after the profile step of a connect. It logs the callback, then passes
 * the profile fetch's result and any conflicting player to the connect listener if one is set.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class OnConnectFinishProfileRunnable(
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
