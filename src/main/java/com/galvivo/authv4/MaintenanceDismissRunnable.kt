/*
 * Runs on the main looper after a plain dialog dismiss. It logs the original maintenance result
 * and hands it, with the info list, to the listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

import java.util.ArrayList

internal class MaintenanceDismissRunnable(private val fApiName: String, private val resultApi: ResultAPI, private val listener: AuthV4.AuthV4MaintenanceListener, private val maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>) :
    Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
        // The same list given to the dialog listener is passed on here.
        listener.onAuthV4Maintenance(resultApi, maintenanceInfoList)
    }
}
