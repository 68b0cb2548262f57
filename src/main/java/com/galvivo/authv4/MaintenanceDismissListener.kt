/*
 * Watches the maintenance dialog close and posts one runnable to the main looper for each
 * dismissal. A plain dismiss passes the stored result through unchanged. A dismiss caused by a
 * button builds its result from the button action instead.
 */
package com.galvivo.authv4

import android.content.DialogInterface

import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog

import java.util.ArrayList

internal class MaintenanceDismissListener(private val fApiName: String, private val resultApi: ResultAPI, private val listener: AuthV4.AuthV4MaintenanceListener, private val maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>) : MaintenanceDialog.OnDismissListener {
    /**
     * The listener is reached through the handler, never directly from the dialog callback.
     */
    override fun onDismiss(dialog: DialogInterface) {
        AuthV4Impl.mainLooperHandler.post(
            MaintenanceDismissRunnable(
                fApiName,
                resultApi,
                listener,
                maintenanceInfoList
            )
        )
    }

    /**
     * resultApi is not used on this path; the button action alone decides the result code.
     */
    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
        AuthV4Impl.mainLooperHandler.post(
            MaintenanceButtonActionRunnable(
                buttonAction,
                fApiName,
                listener,
                maintenanceInfoList
            )
        )
    }
}
