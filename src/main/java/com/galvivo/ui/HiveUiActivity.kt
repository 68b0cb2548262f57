/*
 * Hosts a screen whose behaviour comes entirely from an OnActivityLifecycle listener kept in a
 * static SparseArray under a random index. The launch methods register the listener, copy the
 * caller's intent and pick HiveUiActivity or HiveUiNonClearActivity as the target. They add the
 * index and an orientation extra, then start the activity on the main thread. Each new instance
 * reads its index back from the intent, gives the listener its hostActivity, and forwards every
 * lifecycle callback to it. onDestroy removes the entry, so the listener must be registered before
 * the start and is dropped with that instance.
 */
package com.galvivo.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.util.SparseArray
import android.view.WindowManager
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Logger
import com.galvivo.HiveActivity
import com.galvivo.base.Android
import java.security.SecureRandom
import lib.util.startActivity
import lib.util.startForResult
import app.hive.locale.LanguageHelper

open class HiveUiActivity : Activity() {
    companion object {
        /**
         * Starts with an empty intent and no request code, so the start is posted to the main
         * looper with FLAG_ACTIVITY_NEW_TASK.
         */
        fun launch(context: Context, onActivityLifecycle: OnActivityLifecycle) {
            innerLaunchForResult(context, null, null, onActivityLifecycle)
        }

        fun launch(context: Context, intent: Intent? = null, onActivityLifecycle: OnActivityLifecycle) {
            innerLaunchForResult(context, intent, null, onActivityLifecycle)
        }

        /**
         * This is the only entry that passes a request code; the result then returns to the given
         * activity, not to the listener.
         */
        fun launchForResult(
            activity: Activity,
            intent: Intent? = null,
            requestCode: Int,
            onActivityLifecycle: OnActivityLifecycle
        ) {
            innerLaunchForResult(activity, intent, requestCode, onActivityLifecycle)
        }

        private fun innerLaunchForResult(
            context: Context,
            intent: Intent? = null,
            requestCode: Int? = null,
            onActivityLifecycle: OnActivityLifecycle
        ) {
            // The listener is stored before the intent is sent; if it were missing when onCreate
            // runs, the new instance would finish at once.
            val uniqueIndex = getUniqueIndex()
            HiveUiActivityListenerArray.append(uniqueIndex, onActivityLifecycle)
            // The Intent copy constructor is used, so extras and flags added below do not change
            // the caller's intent.
            val requestIntent = if (intent != null) Intent(intent) else Intent()
            // The target class depends on the boolean extra, which defaults to false and so picks
            // HiveUiActivity.
            requestIntent.setClass(
                context,
                if (requestIntent.getBooleanExtra(IS_HIVE_UI_NOT_CLEAR_BACKGROUND, false))
                    HiveUiNonClearActivity::class.java
                else HiveUiActivity::class.java
            )
            // Needed when the context is not an Activity. It is added on every launch except a
            // result request from an Activity.
            if (context !is Activity || requestCode == null) {
                requestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // This extra is the only link between the started instance and its listener entry.
            requestIntent.putExtra(HIVE_UI_ACTIVITY_INDEX, uniqueIndex)

            var contextActivity: Activity? = null
            if (context is Activity) {
                contextActivity = context
            }
            // An orientation extra set by the caller wins; otherwise the launching activity's
            // requestedOrientation is copied. For example, a landscape caller gives LANDSCAPE,
            // which setOrientation later widens to SENSOR_LANDSCAPE. A non-Activity context adds
            // no extra, so onCreate falls back to FULL_SENSOR.
            if (contextActivity != null) {
                requestIntent.putExtra(
                    HIVE_UI_ACTIVITY_ORIENTATION,
                    requestIntent.getIntExtra(HIVE_UI_ACTIVITY_ORIENTATION, contextActivity.requestedOrientation)
                )
            }

            // runOnUiThread runs the block at once if already on the UI thread; the other branch
            // always posts, so that start happens on a later loop pass even from the main thread.
            if (contextActivity != null && requestCode != null) {
                contextActivity.runOnUiThread {
                    (context as Activity).startForResult(requestIntent, requestCode)
                }
            } else {
                Handler(Looper.getMainLooper()).post {
                    startActivity(context, requestIntent)
                }
            }
        }

        /**
         * Draws from 0 to 65499 and retries until the key has no live entry, so two instances
         * alive at the same time never share an index.
         */
        private fun getUniqueIndex(): Int {
            var uniqueIndex: Int
            do {
                uniqueIndex = SecureRandom().nextInt(65500)
                if (uniqueIndex < 0) {
                    uniqueIndex = -uniqueIndex
                }
            } while (HiveUiActivityListenerArray.get(uniqueIndex) != null)
            return uniqueIndex
        }

        const val HIVE_UI_ACTIVITY_ORIENTATION = "hive_ui_activity_orientation"
        const val IS_HIVE_UI_NOT_CLEAR_BACKGROUND = "hive_ui_clear_background"
        private const val HIVE_UI_ACTIVITY_INDEX = "hive_ui_activity_index"

        /**
         * This registry is shared by every launch and instance. An entry lives from the launch
         * until that instance's onDestroy.
         */
        private val HiveUiActivityListenerArray = SparseArray<OnActivityLifecycle>()
    }

    private val tag = HiveUiActivity::class.java.simpleName

    /**
     * Lazy because the intent is only available once the activity exists; a missing extra reads as
     * 0.
     */
    private val activityIndex: Int by lazy {
        intent.getIntExtra(HIVE_UI_ACTIVITY_INDEX, 0)
    }

    @SuppressLint("ObsoleteSdkInt")
    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.log(Logger.LogType.Debug, tag, "$tag ${hashCode()} - onCreate()")
        // Only the FLAG_KEEP_SCREEN_ON bit of HiveActivity.recentActivity's window is copied. If
        // that window has it, this one keeps the screen on too; if not, the AND yields 0 and
        // nothing changes.
        HiveActivity.recentActivity.window.attributes?.let { lp ->
            window?.addFlags(lp.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // The orientation is requested before super.onCreate, with FULL_SENSOR when no extra was
        // passed.
        setOrientation(intent.getIntExtra(HIVE_UI_ACTIVITY_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR))

        super.onCreate(savedInstanceState)

        // The theme is looked up by name through Resource at run time rather than by a compiled
        // id.
        setTheme(Resource.getStyleId(this, Resource.getThemeName("Theme.Hive.AppCompat.Translucent")))
        // No entry exists when the intent has no matching index or the static array was emptied,
        // for example after a process restart; the screen then closes without a listener.
        if (null == HiveUiActivityListenerArray.get(activityIndex)) {
            finish()
        } else {
            // hostActivity is set first, so the listener already has its activity when its
            // onCreate runs.
            HiveUiActivityListenerArray.get(activityIndex).hostActivity = this
            HiveUiActivityListenerArray.get(activityIndex).onCreate(this, savedInstanceState)
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        Logger.log(Logger.LogType.Debug, tag, "$tag ${hashCode()} - attachBaseContext()")
        // The base context is wrapped to use Configuration.gameLanguage; for a null newBase super
        // is not called at all.
        if (null != newBase) {
            super.attachBaseContext(LanguageHelper.wrapBaseContext(newBase, Configuration.gameLanguage))
        }
    }

    override fun onStart() {
        Logger.log(Logger.LogType.Debug, tag, "$tag ${hashCode()} - onStart()")
        super.onStart()
        // Forwarding uses safe calls throughout because the entry may already be gone, for example
        // after onDestroy.
        HiveUiActivityListenerArray.get(activityIndex)?.onStart(this)
    }

    override fun onResume() {
        Logger.log(Logger.LogType.Debug, tag, "$tag ${hashCode()} - onResume()")
        super.onResume()
        HiveUiActivityListenerArray.get(activityIndex)?.onResume(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        Logger.log(Logger.LogType.Debug, tag, "$tag ${hashCode()} - onWindowFocusChanged() $hasFocus")
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            // The focused view, which may be null, is handed to the Android helper each time focus
            // is gained.
            Android.setOnSystemUiVisibilityChangeListener(currentFocus)
        }
        HiveUiActivityListenerArray.get(activityIndex)?.onWindowFocusChanged(this, hasFocus)
    }

    override fun finish() {
        Logger.log(Logger.LogType.Debug, tag, "$tag ${hashCode()} - finish()")
        // The flag is set on the listener before super.finish, so its later onPause, onStop and
        // onDestroy calls can see it; it is not reset here.
        HiveUiActivityListenerArray.get(activityIndex)?.isCalledFinish = true
        super.finish()
        // Passing 0 for both animations turns off the close transition.
        overridePendingTransition(0, 0)
    }

    override fun onPause() {
        Logger.log(Logger.LogType.Debug, tag, "$tag ${hashCode()} - onPause()")
        // Pause, stop and save callbacks reach the listener before super; start, resume and
        // restore ones after super.
        HiveUiActivityListenerArray.get(activityIndex)?.onPause(this)
        super.onPause()
    }

    override fun onStop() {
        Logger.log(Logger.LogType.Debug, tag, "$tag ${hashCode()} - onStop()")
        HiveUiActivityListenerArray.get(activityIndex)?.onStop(this)
        super.onStop()
    }

    override fun onDestroy() {
        Logger.log(Logger.LogType.Debug, tag, "$tag ${hashCode()} - onDestroy()")
        HiveUiActivityListenerArray.get(activityIndex)?.onDestroy(this)
        // Deleting after onDestroy frees the index for getUniqueIndex and makes any later lookup
        // for it return null.
        HiveUiActivityListenerArray.delete(activityIndex)
        super.onDestroy()
    }

    // Fixed and reverse orientations are widened to their sensor variants.
    private fun setOrientation(orientation: Int) {
        // For example, REVERSE_LANDSCAPE becomes SENSOR_LANDSCAPE and PORTRAIT becomes
        // SENSOR_PORTRAIT, while FULL_SENSOR or UNSPECIFIED pass through unchanged.
        val orientationValue = when (orientation) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> orientation
        }

        requestedOrientation = orientationValue
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        Logger.log(Logger.LogType.Debug, tag, "$tag ${hashCode()} - onConfigurationChanged()")
        super.onConfigurationChanged(newConfig)

        HiveUiActivityListenerArray.get(activityIndex)?.onConfigurationChanged(this, newConfig)
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: android.content.res.Configuration) {
        Logger.log(Logger.LogType.Debug, tag, "$tag ${hashCode()} - onMultiWindowModeChanged()")
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        HiveUiActivityListenerArray.get(activityIndex)?.onMultiWindowModeChanged(this, isInMultiWindowMode, newConfig)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Logger.log(Logger.LogType.Debug, tag, "$tag ${hashCode()} - onSaveInstanceState()")
        HiveUiActivityListenerArray.get(activityIndex)?.onSaveInstanceState(this, outState)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        Logger.log(Logger.LogType.Debug, tag, "$tag ${hashCode()} - onRestoreInstanceState()")
        super.onRestoreInstanceState(savedInstanceState, persistentState)
        HiveUiActivityListenerArray.get(activityIndex)?.onRestoreInstanceState(this, savedInstanceState, persistentState)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        Logger.log(Logger.LogType.Debug, tag, "$tag ${hashCode()} - onRequestPermissionsResult()")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        HiveUiActivityListenerArray.get(activityIndex)
            ?.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onRestart() {
        Logger.log(Logger.LogType.Debug, tag, "$tag ${hashCode()} - onRestart()")
        super.onRestart()
        HiveUiActivityListenerArray.get(activityIndex)?.onRestart(this)
    }

    override fun onNewIntent(intent: Intent?) {
        Logger.log(Logger.LogType.Debug, tag, "$tag ${hashCode()} - onNewIntent()")
        super.onNewIntent(intent)
        HiveUiActivityListenerArray.get(activityIndex)?.onNewIntent(this, intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.log(Logger.LogType.Debug, tag, "$tag ${hashCode()} - onActivityResult()")
        // Results for activities this screen started go only to the listener.
        HiveUiActivityListenerArray.get(activityIndex)?.onActivityResult(this, requestCode, resultCode, data)
    }
}
