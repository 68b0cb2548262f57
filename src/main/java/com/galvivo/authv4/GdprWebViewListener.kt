/*
 * Ends the policy page on both load error and normal finish. Each path invokes the sign-in
 * callback and then finishes the hosting activity.
 */
package com.galvivo.authv4

import android.app.Activity

import com.galvivo.AuthV4
import com.galvivo.analytics.logger.LoggerImpl

internal class GdprWebViewListener(val callback: () -> Unit, val activity: Activity) : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
        LoggerImpl.dL(AuthV4.TAG, "[signIn] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl")
        // The second log line leaves out the failing URL.
        LoggerImpl.dR(AuthV4.TAG, "[signIn] webView Error : errorCode : $errorCode decsription : $description")
        // A load error does not stop sign-in; it continues exactly as after a normal finish.
        callback.invoke()
        activity.finish()
    }

    override fun onWebViewFinish(select: String?) {
        LoggerImpl.d(AuthV4.TAG, "signIn scheme: $select")
        // The selected scheme is only logged; it does not change the outcome.
        callback.invoke()
        activity.finish()
    }
}
