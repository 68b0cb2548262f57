/*
 * Shows an adult-confirmation dialog when the hosting activity is created. When the dialog reports
 * a result, it logs that result under fApiName, forwards it to the optional listener and finishes
 * the activity.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle

internal class AdultConfirmLifecycle(private val fApiName: String, private val listener: Auth.AuthAdultConfirmListener?) : OnActivityLifecycle() {
    private lateinit var dialog: AdultConfirmDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = AdultConfirmDialog(activity, object : Auth.AuthAdultConfirmListener {
            override fun onAuthAdultConfirm(result: ResultAPI) {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener?.onAuthAdultConfirm(result)
                activity.finish()
            }
        })
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // The dialog is dismissed only when isCalledFinish is false, and this happens before the
        // base class teardown runs.
        if (!isCalledFinish) dialog.dismiss()
        super.onDestroy(activity)
    }
}
