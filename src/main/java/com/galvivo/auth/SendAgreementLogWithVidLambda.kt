/*
 * Handles an Agreement response: a transport failure is only logged, a server success records
 * agreement info for loginedVid, and loginedVid is cleared in every case.
 */
package com.galvivo.auth

import com.prilerex.hiveprotocol.activeuser.Agreement
import com.galvivo.Auth
import com.galvivo.analytics.logger.LoggerImpl

internal object SendAgreementLogWithVidLambda : Function1<Agreement, Unit> {
    override fun invoke(it: Agreement) {
        if (it.response.response.result.isFailure) {
            LoggerImpl.w(Auth.TAG, "[Agreement] request failed : ${it.response.response.result}")
        }
        if (it.response.isSuccess) AuthImpl.setAgreementVidInfo(AuthImpl.loginedVid)
        AuthImpl.loginedVid = ""
    }
}
