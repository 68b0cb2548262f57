/*
 * Receives the adult-confirm result from the dialog, logs it under the API name, passes it to the
 * optional AuthV4 listener, then finishes the hosting activity.
 */
package com.galvivo.authv4

import android.app.Activity
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class AdultConfirmCreateListener(val fApiName: String, val listener: AuthV4.AuthV4AdultConfirmListener?, val activity: Activity) : Auth.AuthAdultConfirmListener {
    override fun onAuthAdultConfirm(result: ResultAPI) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener?.onAuthV4AdultConfirm(result)
        activity.finish()
    }
}
