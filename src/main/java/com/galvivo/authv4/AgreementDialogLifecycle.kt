/*
 * Creates and shows an AuthV4AgreementDialog when the hosted activity is created. The dialog is
 * wired to an AgreementDialogListener bound to that same activity, and onDestroy dismisses it
 * unless the lifecycle's isCalledFinish flag is set.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.ui.OnActivityLifecycle
import java.util.ArrayList

/**
 * Hosts the agreement dialog for the lifetime of an activity.
 */
internal class AgreementDialogLifecycle(private val agreementArrayList: ArrayList<AuthV4Impl.Agreement>) : OnActivityLifecycle() {
    /**
     * Assigned in onCreate, which has to run before onDestroy reads it.
     */
    lateinit var dialog: AuthV4AgreementDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = AuthV4AgreementDialog(activity, agreementArrayList, AgreementDialogListener(activity))
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // Dismissed only when isCalledFinish is false, so the open dialog does not outlive the
        // activity.
        if (!this.isCalledFinish)
            dialog.dismiss()
        super.onDestroy(activity)
    }
}
