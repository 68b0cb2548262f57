/*
 * Follows the same three-way dispatch as the version 1 process listener, but without logging. It
 * registers an AfterAgreeListenerV4 on AuthImpl before choosing between show, ignore-show and
 * no-local-show. Unmatched codes leave only the listener registered.
 */
package com.galvivo.auth

import com.prilerex.hiveprotocol.activeuser.GetAgreement

internal class InitV4ProcessAgreementListener : AuthImpl.ProcessAgreementListener {
    override fun onFinish(
        resultCode: Int,
        responseGetAgreementData: GetAgreement.GetAgreementResponse,
        needToSave: Boolean
    ) {
        val afterAgreementListener: AfterAgreeListenerV4 = AfterAgreeListenerV4()
        // The listener is assigned before branching, so the show path, which takes no listener
        // argument, still has one on AuthImpl.
        AuthImpl.internalAfterAgreementListener = afterAgreementListener
        if (resultCode == AuthImpl.PROCESS_AGREEMENT_SHOW_AGREEMENT) {
            AuthImpl.needAgreementShowing(responseGetAgreementData)
        } else if (resultCode == AuthImpl.PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT) {
            AuthImpl.ignoreAgreementShowing(
                responseGetAgreementData,
                needToSave,
                afterAgreementListener
            )
        } else if (resultCode == AuthImpl.PROCESS_AGREEMENT_NOT_TO_DO_ANYTHING) {
            AuthImpl.withoutLocalAgreeShow(afterAgreementListener)
        }
    }
}
