/*
 * Reports an emulator detection to the user; run it on the main thread, because Toast.makeText
 * needs a Looper thread.
 */
package com.galvivo.authv4

import android.app.Activity
import android.widget.Toast
import com.galvivo.base.Android
import com.galvivo.base.EmulatorDetector

//----------------------------------------------------------------------
// Emulator 감지 원인을 클립보드에 복사하고 토스트 메시지를 표출 함
class EmulatorToastRunnable(val activity: Activity, val result: EmulatorDetector.Emulator): Runnable {
    override fun run() {
        // The clipboard gets the detection cause, while the toast shows only the emulator name.
        Android.copyToClipboard(activity, "EmulatorDetector", result.cause)
        Toast.makeText(activity, result.emulatorName, Toast.LENGTH_LONG).show()
    }

}
