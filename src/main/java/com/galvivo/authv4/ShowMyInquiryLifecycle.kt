/*
 * Follows the same flow as the inquiry lifecycle but uses the MYINQUIRY dialog type and
 * AuthV4ShowMyInquiryListener. onCreate builds and shows the dialog, and the dismiss callback
 * logs, notifies and finishes the activity. onDestroy closes the dialog only when isCalledFinish
 * is false.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle

import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4ShowMyInquiryListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.AuthV4SocialDialog
import com.galvivo.ui.OnActivityLifecycle

class ShowMyInquiryLifecycle(private val apiName: String,
                             private val listener: AuthV4ShowMyInquiryListener) : OnActivityLifecycle() {
    internal lateinit var authV4SocialDialog : AuthV4SocialDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        authV4SocialDialog = AuthV4SocialDialog(activity, AuthV4SocialDialog.DialogType.MYINQUIRY, object: AuthV4SocialDialog.DismissListener {
            override fun onDismiss(result: ResultAPI) {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
                // A fresh ResultAPI is passed on whatever the dismiss result was, so only the log
                // line carries the real one.
                listener.onAuthV4ShowMyInquiry(ResultAPI())
                activity.finish()
            }
        })
        authV4SocialDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if(!isCalledFinish) {
            authV4SocialDialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
