/*
 * Runs on the main looper and hands a maintenance result, together with the info list captured
 * when it was built, to the caller's maintenance listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

import java.util.ArrayList

internal class BlacklistForwardRunnable(private val fApiName: String, private val result: ResultAPI, private val listener: AuthV4.AuthV4MaintenanceListener, private val infoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>) :
    Runnable {
    override fun run() {
        // Logs the callback before the listener runs, so the log entry exists even if the listener
        // throws.
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4Maintenance(result, infoList)
    }
}
