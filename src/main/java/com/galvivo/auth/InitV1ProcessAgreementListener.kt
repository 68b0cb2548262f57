/*
 * Dispatches the processed agreement outcome for version 1 initialization. It first registers a
 * fresh AfterAgreeListener on AuthImpl, then picks a path by result code: show the agreement UI,
 * skip showing it while passing needToSave along, or continue without a local agreement display. A
 * code that matches none of the three does nothing beyond registering the listener.
 */
package com.galvivo.auth

import com.prilerex.hiveprotocol.activeuser.GetAgreement
import com.galvivo.Auth
import com.galvivo.analytics.logger.LoggerImpl

internal class InitV1ProcessAgreementListener : AuthImpl.ProcessAgreementListener {
    override fun onFinish(
        resultCode: Int,
        responseGetAgreementData: GetAgreement.GetAgreementResponse,
        needToSave: Boolean
    ) {
        LoggerImpl.i(Auth.TAG, "initializeV1, processAgreement listener onFinish")
        val afterAgreementListener = AfterAgreeListener()
        // The listener is set before any branch, so even the show path, which receives no listener
        // argument, has one registered on AuthImpl.
        AuthImpl.internalAfterAgreementListener = afterAgreementListener
        if (resultCode == AuthImpl.PROCESS_AGREEMENT_SHOW_AGREEMENT) {
            LoggerImpl.i(
                Auth.TAG,
                "initializeV1 processAgreement PROCESS_AGREEMENT_SHOW_AGREEMENT"
            )
            AuthImpl.needAgreementShowing(responseGetAgreementData)
        } else if (resultCode == AuthImpl.PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT) {
            LoggerImpl.i(
                Auth.TAG,
                "initializeV1 processAgreement PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT"
            )
            AuthImpl.ignoreAgreementShowing(
                responseGetAgreementData,
                needToSave,
                afterAgreementListener
            )
        } else if (resultCode == AuthImpl.PROCESS_AGREEMENT_NOT_TO_DO_ANYTHING) {
            LoggerImpl.i(
                Auth.TAG,
                "initializeV1 processAgreement PROCESS_AGREEMENT_NOT_TO_DO_ANYTHING"
            )
            AuthImpl.withoutLocalAgreeShow(afterAgreementListener)
        }
    }
}
