/*
 * Hosts the terms dialog inside a UI activity's lifecycle. onCreate builds and shows the dialog,
 * and dismissing it reports to the caller and finishes the activity. onDestroy clears
 * AuthImpl.isInProgressTerms.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle

class TermsLifecycleCallback(
    private val reviewUrl: String?,
    private val fApiName: String,
    private val listener: Auth.AuthShowTermsListener
) : OnActivityLifecycle() {

    /**
     * Set in onCreate; a call to onConfigurationChanged or onDestroy before that would throw.
     */
    lateinit var dialog: TermsDialog

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        dialog.onConfigurationChanged(newConfig)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = TermsDialog(activity)
        dialog.url = reviewUrl ?: ""
        // Any dismissal reports a newly constructed ResultAPI to the listener.
        dialog.setOnDismissListener { _ ->
            val api = ResultAPI()
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, api.toString())
            listener.onAuthShowTerms(api)
            activity.finish()
        }
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // If the activity is destroyed without finish() having been called, dismissing here fires
        // the listener above, so the caller still gets its callback.
        if (isCalledFinish().not()) {
            dialog.dismiss()
        }
        AuthImpl.isInProgressTerms = false
        super.onDestroy(activity)
    }
}
