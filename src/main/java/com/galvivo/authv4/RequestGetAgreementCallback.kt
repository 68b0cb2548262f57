/*
 * Handles the agreement provisioning response. It stores the terms URL when one is present, then
 * passes the response and maintenance list on to agreement maintenance handling.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetAgreement
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import java.util.ArrayList

object RequestGetAgreementCallback : Function3<ResultAPI, GetAgreement, ArrayList<AuthV4.AuthV4MaintenanceInfo>, Unit> {
    override fun invoke(result: ResultAPI, response: GetAgreement, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>) {
        if (result.isSuccess) {
            LoggerImpl.i(AuthV4.TAG, "[Response ProvisionGetAgreement] success.")
            // A blank URL leaves any previously stored review URL in place.
            if (!response.response.termsUrl.isBlank()) {
                Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_REVIEW_URL, response.response.termsUrl)
                Property.INSTANCE.writeProperties()
            }
        } else {
            LoggerImpl.w(AuthV4.TAG, "[requestProvisionGetAgreement] request failed.")
        }
        // Runs on success and failure alike, using the response object either way.
        AuthV4Impl.processAgreementMaintenance(response.response, maintenanceInfo)
    }
}
