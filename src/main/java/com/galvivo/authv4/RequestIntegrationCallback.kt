/*
 * Handles the provision integration response. Success saves the did value when present, resets the
 * saved download check, marks the agreement as sent before login, requests promotion download info
 * and then goes to integration maintenance handling. Failure goes straight to requesting the IdP
 * list.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.Integration
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import java.util.ArrayList

object RequestIntegrationCallback : Function3<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>, Unit> {
    override fun invoke(result: ResultAPI, response: Integration, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>) {
        if (result.isSuccess) {
            if (!response.response.did.isBlank()) {
                Property.INSTANCE.setValue(AuthV4Keys.DID, response.response.did)
            }

            AuthV4Verifier.saveCheckDownloadResult(false)
            Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "true")
            // A single write persists the property values set above.
            Property.INSTANCE.writeProperties()

            AuthV4Impl.requestPromotionDownloadInfo()

            AuthV4Impl.processProvisionIntegrationMaintenance(response.response, maintenanceInfo)
        } else {
            AuthV4Impl.requestGetIDPList()
        }

        // Set after either branch.
        AuthV4Impl.isExecutedAgreement = true
    }
}
