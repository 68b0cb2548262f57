/*
 * Delivers a terms-screen result on whatever thread runs it, logging the callback before handing
 * the stored result to the listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class ShowTermsRunnable(
    private val apiName: String, private val result: ResultAPI,
    private val listener: AuthV4.AuthV4ShowTermsListener
) : Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
        listener.onAuthV4ShowTerms(result)
    }
}
