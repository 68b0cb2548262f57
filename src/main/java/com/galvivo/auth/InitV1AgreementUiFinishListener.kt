/*
 * Handles the end of the agreement UI during version 1 initialization. Only
 * ON_AGREEMENT_UI_FINISH_DO_PGS_LOGIN_PROC continues, and every other result code is ignored. It
 * builds an init result from the stored did and finishes through onInitializeFinishV1. When the
 * notice popup is enabled, a maintenance check runs first.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

internal class InitV1AgreementUiFinishListener : AuthImpl.AgreementUIFinishListener {
    override fun onFinish(resultCode: Int) {
        LoggerImpl.i(Auth.TAG, "initializeV1, onAgreementUIFinish listener onFinish")
        if (resultCode == AuthImpl.ON_AGREEMENT_UI_FINISH_DO_PGS_LOGIN_PROC) {
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val authInitResult = Auth.AuthInitResult(did)
            LoggerImpl.i(Auth.TAG, "initializeV1, call checkMaintenance")
            if (AuthImpl.showsNoticePopup) {
                AuthImpl.checkMaintenance(true, object : Auth.AuthMaintenanceListener {
                    override fun onAuthMaintenance(
                        result: ResultAPI,
                        authMaintenanceInfo: Auth.AuthMaintenanceInfo?
                    ) {
                        LoggerImpl.i(Auth.TAG, "initializeV1, call onAuthMaintenance ")
                        // Initialization finishes whatever the maintenance check returns, because
                        // neither the result nor the maintenance info is inspected.
                        AuthImpl.onInitializeFinishV1(authInitResult)
                    }
                })
            } else {
                AuthImpl.onInitializeFinishV1(authInitResult)
            }
        }
    }
}
