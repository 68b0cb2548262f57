/*
 * Ends a disconnect after the blacklist dialog: it clears the in-progress flag and reports the
 * dialog's result, ignoring the maintenance list.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import java.util.ArrayList

/**
 * disconnect 블랙리스트 에러 처리
 */
internal class DisconnectMaintenanceListener(
    private val apiName: String, private val listener: AuthV4.AuthV4DisconnectListener
) : AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onDisconnectFinish(result, apiName, listener)
    }
}
