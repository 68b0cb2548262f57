/*
 * Logs a maintenance result under the API name and passes it to the listener without any info
 * list.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class BlacklistResultRunnable(private val fApiName: String, private val result: ResultAPI, private val listener: AuthV4.AuthV4MaintenanceListener) :
    Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        // Null rather than an empty list is passed as the info argument.
        listener.onAuthV4Maintenance(result, null)
    }
}
