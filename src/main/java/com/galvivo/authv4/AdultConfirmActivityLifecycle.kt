/*
 * Shows an adult-confirmation dialog inside an activity's lifecycle: onCreate builds and shows it,
 * and onDestroy dismisses it only when isCalledFinish() returns false.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.auth.AdultConfirmDialog
import com.galvivo.ui.OnActivityLifecycle

class AdultConfirmActivityLifecycle(val fApiName: String, val listener: AuthV4.AuthV4AdultConfirmListener?) : OnActivityLifecycle() {
    lateinit var dialog: AdultConfirmDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // The !! throws if AuthV4Impl.playerInfo is null, before any dialog is created.
        val playerInfo = AuthV4Impl.playerInfo!!
        // This listener finishes the activity once a result arrives.
        val createListener = AdultConfirmCreateListener(fApiName, listener, activity)
        dialog = AdultConfirmDialog(activity, playerInfo, createListener)
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish()) {
            dialog.dismiss()
        }

        super.onDestroy(activity)
    }
}
