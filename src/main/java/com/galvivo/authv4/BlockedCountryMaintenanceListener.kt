/*
 * Handles dismissal of the blocked-country maintenance dialog: a plain dismiss continues to the
 * permission check, and a button dismiss reports its action as a maintenance failure.
 */
package com.galvivo.authv4

import android.content.DialogInterface
import com.galvivo.Auth
import com.galvivo.auth.MaintenanceDialog

class BlockedCountryMaintenanceListener : MaintenanceDialog.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        AuthV4Impl.checkPermission()
    }

    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
        AuthV4Impl.onMaintenanceFail(buttonAction)
    }
}
