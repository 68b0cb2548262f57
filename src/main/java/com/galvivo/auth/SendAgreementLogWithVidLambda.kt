package com.galvivo.auth

import com.prilerex.hiveprotocol.activeuser.Agreement
import com.galvivo.Auth
import com.galvivo.analytics.logger.LoggerImpl
import kotlin.jvm.functions.Function1

internal object SendAgreementLogWithVidLambda : Function1<Agreement, Unit> {
    override fun invoke(it: Agreement) {
        // A network failure is only logged; loginedVid is still cleared below.
        if (it.response.networkResult.isFailure()) {
            LoggerImpl.w(Auth.TAG, "[Agreement] request failed : ${it.response.networkResult}")
        }
        if (it.response.isSuccess()) AuthImpl.setAgreementVidInfo(AuthImpl.loginedVid)
        // Cleared whether or not the request succeeded, so a vid is recorded at most once.
        AuthImpl.loginedVid = ""
    }
}
