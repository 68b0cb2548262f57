/*
 * Handles dismissal of the integration maintenance dialog: a plain dismiss goes on to request the
 * IdP list, and a button dismiss reports its action as a maintenance failure.
 */
package com.galvivo.authv4

import android.content.DialogInterface
import com.galvivo.Auth
import com.galvivo.auth.MaintenanceDialog

class ProvisionIntegrationMaintenanceListener : MaintenanceDialog.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        AuthV4Impl.requestGetIDPList()
    }

    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
        AuthV4Impl.onMaintenanceFail(buttonAction)
    }
}
