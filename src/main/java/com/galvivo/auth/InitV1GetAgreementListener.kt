/*
 * Forms the first step of the version 1 agreement chain. When the agreement request finishes, the
 * response goes to processAgreement with a new InitV1ProcessAgreementListener, and resultCode is
 * ignored.
 */
package com.galvivo.auth

import com.prilerex.hiveprotocol.activeuser.GetAgreement
import com.galvivo.Auth
import com.galvivo.analytics.logger.LoggerImpl

internal class InitV1GetAgreementListener : AuthImpl.GetAgreementListener {
    override fun onFinish(
        resultCode: Int,
        responseGetAgreementData: GetAgreement.GetAgreementResponse
    ) {
        LoggerImpl.i(Auth.TAG, "initializeV1, requestGetAgreement listener onFinish")
        AuthImpl.processAgreement(
            responseGetAgreementData,
            InitV1ProcessAgreementListener()
        )
    }
}
