/*
 * Shows an EngagementErrorDialog, with an EngagementErrorListener for the hosting activity, when
 * the activity is created, and dismisses it on destroy when isCalledFinish() returns false.
 */
package com.galvivo.promotion

import android.app.Activity
import android.os.Bundle
import com.galvivo.ui.OnActivityLifecycle

internal class EngagementErrorLifecycle: OnActivityLifecycle() {

    lateinit var dialog: EngagementErrorDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = EngagementErrorDialog(activity, EngagementErrorListener(activity))
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish()) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
