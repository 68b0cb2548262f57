package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle

/**
 * Every hook has an empty body, so subclasses override only the events they need. The Activity is
 * passed to each call; only the HiveUiActivity that drives this lifecycle is kept, for finish().
 */
abstract class OnActivityLifecycle {
    /**
     * Starts false and is never changed within this class.
     */
    var isCalledFinish = false
        @JvmName("getCalledFinishFlag") get

    /**
     * The HiveUiActivity this lifecycle drives, set by it before onCreate.
     */
    internal var hostActivity: Activity? = null

    fun isCalledFinish(): Boolean = isCalledFinish

    /**
     * Finishes the activity this lifecycle drives.
     */
    fun finish() {
        hostActivity?.finish()
    }

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState The Bundle containing the activity's previously saved state. This value may be null.
     */
    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

    /**
     * Called after onStop when the current activity is being re-displayed to the user.
     */
    open fun onRestart(activity: Activity) {}

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    open fun onDestroy(activity: Activity) {}

    /**
     * Called when the activity will start interacting with the user.
     */
    open fun onResume(activity: Activity) {}

    /**
     * Called when the system is about to start resuming a previous activity.
     */
    open fun onPause(activity: Activity) {}

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state can be
     * restored in onCreate(Bundle) or onRestoreInstanceState(Bundle) (the Bundle populated by this method will be
     * passed to both).
     *
     * @param outState Bundle in which to place the saved state.
     */
    open fun onSaveInstanceState(activity: Activity, outState: Bundle) {}

    /**
     * Called when the activity is becoming visible to the user.
     */
    open fun onStart(activity: Activity) {}

    /**
     * Called when the activity is no longer visible to the user.
     */
    open fun onStop(activity: Activity) {}

    /**
     * Called when the activity's window gains or loses focus.
     */
    open fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {}

    /**
     * Called by the system when the device configuration changes while your activity is running.
     *
     * @param newConfig New configuration object (android.content.res.Configuration)
     */
    open fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {}

    /**
     * Called when an activity you launched exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult(Intent, Int)
     * @param resultCode The integer result code returned by the child activity through its setResult(Int).
     * @param data An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    /**
     * Called when a new intent is delivered to the activity. The intent may be null.
     */
    open fun onNewIntent(activity: Activity, intent: Intent?) {}

    /**
     * Both bundles are nullable.
     */
    open fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle?, persistentState: PersistableBundle?) {}
    /**
     * permissions and grantResults are parallel arrays, and either may be empty if the request was
     * interrupted.
     */
    open fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}
    /**
     * newConfig is the configuration after the mode change.
     */
    open fun onMultiWindowModeChanged(activity: Activity, isInMultiWindowMode: Boolean, newConfig: android.content.res.Configuration) {}
}
