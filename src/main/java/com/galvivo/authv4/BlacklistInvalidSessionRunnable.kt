/*
 * Reports to the maintenance listener that the session is no longer valid, with no maintenance
 * info attached.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class BlacklistInvalidSessionRunnable(private val logMsg: String, private val fApiName: String, private val listener: AuthV4.AuthV4MaintenanceListener) :
    Runnable {
    override fun run() {
        // The fixed INVALID_SESSION type and AuthV4NeedSignIn code tell the caller to sign in
        // again; logMsg is only the message text.
        val result = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, logMsg)
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4Maintenance(result, null)
    }
}
