/*
 * Shows the policy web dialog when the hosting activity is created, and tears it down when the
 * activity is destroyed.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle

import com.prilerex.hiveprotocol.authv4.GetPolicy
import com.galvivo.ui.OnActivityLifecycle

internal class GdprPolicyActivityLifecycle(private val getPolicy: GetPolicy, private val postData: String, private val callback: () -> Unit) : OnActivityLifecycle() {
    /**
     * Set in onCreate, so onDestroy relies on onCreate having run first.
     */
    lateinit var dialog: AuthV4WebViewDialog
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // The listener receives the hosting activity so it can finish it when the page ends.
        dialog = AuthV4WebViewDialog(activity, getPolicy.response.url, postData, null, null, AuthV4WebViewDialog.CloseButtonType.TYPE_THEME, GdprWebViewListener(callback, activity))
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // The dialog is dismissed only when isCalledFinish is false.
        if (isCalledFinish.not()) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
