/*
 * Shows the gamer ID web dialog inside a UI activity and forwards that activity's pause, resume
 * and destroy to it. onCreate must run first: it builds the POST data from the provider user id
 * and signature, stores the provider token and creates the dialog. Without it, the other callbacks
 * would throw on the uninitialised lateinit fields.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.ui.OnActivityLifecycle

class GamerIdActivityLifecycle(private val provider: AuthV4ProviderAdapter, private val signature: String, private val url: String, private val fApiName: String, private val listener: AuthV4.AuthV4SignInListener) : OnActivityLifecycle() {

    lateinit var providerUserToken: String
    internal lateinit var dialog: AuthV4GamerIdDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        val data = AuthV4Network.getGamerIdWebViewPostData(provider.userId ?: "", signature)

        // A missing token is stored as an empty string.
        providerUserToken = provider.userToken ?: ""
        dialog = AuthV4GamerIdDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, url, data, GamerIdDialogListener(provider, this, fApiName, listener, activity))
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }

    override fun onPause(activity: Activity) {
        dialog.onPause()
        super.onPause(activity)
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        dialog.onResume()
    }
}
