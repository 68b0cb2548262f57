/*
 * Logs a prepared ResultAPI and delivers it to an inquiry listener. ShowInquiryCallback posts it
 * on the main looper when the session lookup fails.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class ShowInquiryRunnable(
    val fApiName: String,
    val result: ResultAPI,
    val listener: AuthV4.AuthV4ShowInquiryListener
) : Runnable {

    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowInquiry(result)
    }
}
