/*
 * Bridges MaintenanceDialog's two dismiss paths to AuthV4Impl. It keeps the GetAgreement response
 * from construction, so that processAgreement can be resumed with it.
 */
package com.galvivo.authv4

import android.content.DialogInterface
import com.prilerex.hiveprotocol.provision.GetAgreement
import com.galvivo.Auth
import com.galvivo.auth.MaintenanceDialog

/**
 * A plain dismiss continues the agreement flow with the same response. A button action ends it as
 * a maintenance failure.
 */
internal class AgreementMaintenanceDismissListener(val responseProvisionGetAgreement: GetAgreement.GetAgreementResponse) : MaintenanceDialog.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        AuthV4Impl.processAgreement(responseProvisionGetAgreement)
    }

    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
        // Only the button action is passed on; the stored response is not used on this path.
        AuthV4Impl.onMaintenanceFail(buttonAction)
    }
}
