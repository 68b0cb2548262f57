/*
 * Runnable that logs the API callback and reports the given result to the getProfile listener with
 * no profile list.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class GetProfileErrorRunnable(
    private val apiName: String,
    private val result: ResultAPI,
    private val listener: AuthV4.AuthV4GetProfileListener
) : Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
        listener.onAuthV4GetProfile(result, null)
    }
}
