/*
 * Opens the logout dialog as soon as the host activity is created, using a LogoutHubDialogListener
 * that reports to the given listener and finishes that same activity.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.SocialHive
import com.galvivo.ui.OnActivityLifecycle

internal class LogoutHubLifecycle(private val listener: SocialHive.ShowPeppermintDialogListener): OnActivityLifecycle() {

    /**
     * Assigned only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var socialDialog: SocialDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        socialDialog = SocialDialog.logoutHive(activity, LogoutHubDialogListener(listener, activity))
        socialDialog.show()
    }
}
