/*
 * Keeps a reference to one activity for its lifetime, and the dialog's onClose is the only trigger
 * for finishing it.
 */
package com.galvivo.promotion

import android.app.Activity

/**
 * Closing the engagement error dialog finishes the activity that hosts it.
 */
internal class EngagementErrorListener(private val activity: Activity) : EngagementErrorDialog.EngagementErrorDialogListener {
    override fun onClose() {
        activity.finish()
    }
}
