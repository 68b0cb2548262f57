/*
 * Reports a detected emulator by copying its cause to the clipboard through the given activity and
 * showing its name in a long toast on the most recent activity.
 */
package com.galvivo.auth

import android.app.Activity
import android.widget.Toast
import com.galvivo.HiveActivity
import com.galvivo.base.Android
import com.galvivo.base.EmulatorDetector

internal class EmulatorDetectedRunnable(
    private val activity: Activity,
    private val result: EmulatorDetector.Emulator
) : Runnable {

    override fun run() {
        Android.copyToClipboard(activity, "EmulatorDetector", result.cause)
        Toast.makeText(HiveActivity.recentActivity, result.emulatorName, Toast.LENGTH_LONG).show()
    }
}
