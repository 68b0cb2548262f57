/*
 * Passes a blacklist result that came with no info entry to the listener, logging it first.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class BlacklistNoInfoRunnable(private val fApiName: String, private val resultApi: ResultAPI, private val listener: AuthV4.AuthV4MaintenanceListener) :
    Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
        // Null tells the listener no maintenance info came with this result.
        listener.onAuthV4Maintenance(resultApi, null)
    }
}
