/*
 * Handles the blocked-country provisioning response and decides whether to show maintenance before
 * the permission check.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetBlockedCountry
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import java.util.ArrayList

object RequestBlockedCountryCallback : Function3<ResultAPI, GetBlockedCountry, ArrayList<AuthV4.AuthV4MaintenanceInfo>, Unit> {
    override fun invoke(result: ResultAPI, response: GetBlockedCountry, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>) {
        if (result.isSuccess) {
            LoggerImpl.i(AuthV4.TAG, "[Response ProvisionBlockedCountry] ")
            if (!maintenanceInfo.isEmpty()) {
                // Maintenance page
                AuthV4Impl.mainLooperHandler.post(AuthV4Impl.createMaintenanceRunnable(0, maintenanceInfo, BlockedCountryMaintenanceListener()))
                // Returning here skips the permission check; BlockedCountryMaintenanceListener
                // runs it once the dialog is plainly dismissed.
                return
            }
        } else {
            LoggerImpl.wL(AuthV4.TAG, "[requestProvisionGetAgreement] request failed : " + response.response)
            LoggerImpl.wR(AuthV4.TAG, "[requestProvisionGetAgreement] request failed")
        }
        // Also reached on failure, so a failed request or an empty maintenance list still moves on
        // to the permission check.
        AuthV4Impl.checkPermission()
    }
}
