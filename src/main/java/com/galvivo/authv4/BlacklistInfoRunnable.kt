/*
 * Delivers a blacklist check result and its single-entry info list to the maintenance listener,
 * after logging the callback under the given API name.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

import java.util.ArrayList

internal class BlacklistInfoRunnable(private val fApiName: String, private val resultApi: ResultAPI, private val listener: AuthV4.AuthV4MaintenanceListener, private val infoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>) :
    Runnable {
    override fun run() {
        // Logging comes first, so the callback is recorded even if the listener throws.
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
        listener.onAuthV4Maintenance(resultApi, infoList)
    }
}
