/*
 * Shows a SocialDialog for the lifetime of a UI activity. onCreate builds the dialog for the URL,
 * passing false, with a GuestDialogResultListener that finishes the activity once a result
 * arrives. onDestroy dismisses the dialog.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.SocialHive
import com.galvivo.ui.OnActivityLifecycle

internal class GuestApiDialogLifecycle constructor(
        private val url: String,
        private val listener: SocialHive.ShowHiveDialogDataListener
) : OnActivityLifecycle() {

    lateinit var dialog: SocialDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        dialog = SocialDialog(activity, url, false, GuestDialogResultListener(listener, activity))
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // isCalledFinish comes from the base class; the dialog is dismissed here only when the
        // activity is torn down without that flag set.
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
