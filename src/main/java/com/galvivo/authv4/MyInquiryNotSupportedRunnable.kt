/*
 * Delivers a fixed INVALID_SESSION result with code AuthV4ProviderNotSupportedMyInquiry, and no
 * message, to a my-inquiry listener, after logging it as the callback for fApiName. Being a
 * Runnable, it runs on whichever thread the caller posts it to.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class MyInquiryNotSupportedRunnable(val fApiName: String, val listener: AuthV4.AuthV4ShowMyInquiryListener) : Runnable  {

    override fun run() {
        val result = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4ProviderNotSupportedMyInquiry)
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowMyInquiry(result)
    }
}
