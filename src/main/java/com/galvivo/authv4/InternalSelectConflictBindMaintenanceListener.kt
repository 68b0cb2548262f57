/*
 * Finishes sign-in after a conflict bind's blacklist dialog closes, passing the dialog's result
 * and no player.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

class InternalSelectConflictBindMaintenanceListener(val fApiName: String, val listener: AuthV4.AuthV4SignInListener) : AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
    }
}
