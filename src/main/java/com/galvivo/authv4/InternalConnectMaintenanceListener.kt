/*
 * Runs once the connect's blacklist dialog closes. It ignores the maintenance info, clears the
 * sign-in flag and finishes the connect with the dialog's result.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

class InternalConnectMaintenanceListener(val conflictPlayerInfo: AuthV4.PlayerInfo?, val fApiName: String, val listener: AuthV4.AuthV4ConnectListener) : AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onConnectFinish(result, conflictPlayerInfo, fApiName, listener)
    }

}
