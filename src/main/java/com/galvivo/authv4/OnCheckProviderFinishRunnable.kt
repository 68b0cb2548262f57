/*
 * Delivers a check-provider result as a Runnable that can be posted to another thread. It logs the
 * callback with the API name, then passes the result and provider info to the listener if one is
 * set.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class OnCheckProviderFinishRunnable(
        private val apiName: String,
        private val result: ResultAPI,
        private val listener: AuthV4.AuthV4CheckProviderListener?,
        private val providerInfo: AuthV4.ProviderInfo
) : Runnable {

    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
        listener?.onDeviceProviderInfo(result, providerInfo)
    }
}
