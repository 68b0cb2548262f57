package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4ShowProfileListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class ShowProfileRunnable(private val apiName: String,
                          private val result: ResultAPI,
                          private val listener: AuthV4ShowProfileListener) : Runnable {
    /**
     * Logs the callback with the same result the listener then receives.
     */
    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())

        listener.onAuthV4ShowProfile(result)
    }
}
