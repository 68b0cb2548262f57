/*
 * Turns the button the user pressed on the maintenance dialog into a result code. It then delivers
 * that result, with the maintenance info list, to the listener.
 */
package com.galvivo.authv4

import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

import java.util.ArrayList

internal class MaintenanceButtonActionRunnable(private val buttonAction: Auth.AuthMaintenanceActionType, private val fApiName: String, private val listener: AuthV4.AuthV4MaintenanceListener, private val maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>) :
    Runnable {
    override fun run() {
        // Every result gets an empty message, so the code alone carries the outcome.
        val result = when (buttonAction) {
            Auth.AuthMaintenanceActionType.EXIT -> ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, "")
            Auth.AuthMaintenanceActionType.DONE -> ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionDone, "")
            Auth.AuthMaintenanceActionType.OPEN_URL -> ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit, "")
            // TIMEOVER reports that the dialog's time ran out, using the timeover exit code.
            Auth.AuthMaintenanceActionType.TIMEOVER -> ResultAPI(ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit, "")
            else -> ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit, "")
        }
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4Maintenance(result, maintenanceInfoList)
    }
}
