/*
 * Runnable that logs an adult-confirm result under the API name and hands it to the listener when
 * it is not null.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class AdultConfirmNotifierB(val fApiName: String, val result: ResultAPI, val listener: AuthV4.AuthV4AdultConfirmListener?) : Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener?.onAuthV4AdultConfirm(result)
    }
}
