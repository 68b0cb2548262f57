package com.galvivo.ui

import android.app.Activity
import android.content.Intent

/**
 * Receives the result that reaches a HiveUiActivity launched with it.
 */
interface HiveUiActivityResultCallback {
    fun onHiveUiActivityResult(hiveActivity: HiveUiActivity, requestCode: Int, resultCode: Int, data: Intent?)
}

/**
 * Drives a HiveUiActivity for a HiveUiActivityResultCallback: the activity's results go to the
 * callback.
 */
internal class ResultCallbackLifecycle(private val callback: HiveUiActivityResultCallback) : OnActivityLifecycle() {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        callback.onHiveUiActivityResult(activity as HiveUiActivity, requestCode, resultCode, data)
    }
}
