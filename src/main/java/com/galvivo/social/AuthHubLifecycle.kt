/*
 * Lifecycle hook that builds and shows the Hive login dialog when the host activity is created.
 * The dialog's handler finishes that same activity, so the activity lasts only as long as the
 * dialog.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle

import com.galvivo.SocialHive
import com.galvivo.ui.OnActivityLifecycle

internal class AuthHubLifecycle(private val listener: SocialHive.ShowPeppermintDialogListener) : OnActivityLifecycle() {

    /**
     * Set only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var socialDialog: SocialDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        socialDialog = SocialDialog.loginHive(activity, AuthHubDialogListener(listener, activity))
        socialDialog.show()
    }
}
