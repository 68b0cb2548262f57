/*
 * Stands in for the caller's listener while the blacklist dialog is shown, and relays the dialog's
 * outcome to the main looper.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

import java.util.ArrayList

internal class BlacklistMaintenanceForwarder(private val fApiName: String, private val listener: AuthV4.AuthV4MaintenanceListener, private val infoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>) :
    AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        // The maintenanceInfo argument is ignored; the list captured at construction is forwarded
        // instead.
        AuthV4Impl.mainLooperHandler.post(BlacklistForwardRunnable(fApiName, result, listener, infoList))
    }
}
