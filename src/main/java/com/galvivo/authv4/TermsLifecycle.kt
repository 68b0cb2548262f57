/*
 * Shows a TermsDialog for the lifetime of an activity: onCreate opens it on reviewUrl, and
 * dismissing it reports a default result to the listener and finishes the activity. onDestroy
 * clears AuthV4Impl's terms progress flag on every teardown, whether or not the dialog was
 * dismissed first.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.TermsDialog
import com.galvivo.ui.OnActivityLifecycle

class TermsLifecycle(
    private val reviewUrl: String?,
    private val apiName: String,
    private val listener: AuthV4.AuthV4ShowTermsListener
) :
    OnActivityLifecycle() {
    lateinit var dialog: TermsDialog

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        // Needs onCreate to have assigned dialog first, since the lateinit field is read here.
        dialog.onConfigurationChanged(newConfig)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        dialog = TermsDialog(activity)
        // A null reviewUrl is passed to the dialog as an empty string.
        dialog.setUrl(if (reviewUrl == null) "" else reviewUrl)
        dialog.setOnDismissListener {
            val result = ResultAPI()
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
            listener.onAuthV4ShowTerms(result)
            activity.finish()
        }
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            dialog.dismiss()
        }

        AuthV4Impl.isInProgressTerms = false
        super.onDestroy(activity)
    }
}
