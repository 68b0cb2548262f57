/*
 * Version 4 form of the agreement request step: it forwards the response to processAgreement with
 * a new InitV4ProcessAgreementListener and ignores resultCode.
 */
package com.galvivo.auth

import com.prilerex.hiveprotocol.activeuser.GetAgreement

internal class InitV4GetAgreementListener : AuthImpl.GetAgreementListener {
    override fun onFinish(
        resultCode: Int,
        responseGetAgreementData: GetAgreement.GetAgreementResponse
    ) {
        AuthImpl.processAgreement(responseGetAgreementData, InitV4ProcessAgreementListener())
    }
}
