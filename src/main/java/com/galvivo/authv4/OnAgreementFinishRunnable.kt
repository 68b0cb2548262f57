/*
 * When run, calls the Android helper's setOnSystemUiVisibilityChangeListener with the given view.
 */
package com.galvivo.authv4

import android.view.View
import com.galvivo.base.Android

internal class OnAgreementFinishRunnable internal constructor(
        private val view: View
) : Runnable {

    override fun run() {
        Android.setOnSystemUiVisibilityChangeListener(view)
    }
}
