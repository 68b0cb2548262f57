/*
 * Tracks the most recently active Activity and relays a host activity's lifecycle events to
 * registered OnActivityLifecycle listeners. The host calls these static hooks from its own
 * overrides. Each hook logs a verbose line, then forwards the event to every listener in
 * registration order. onCreate, onRestart, onStart and onResume also store the activity as
 * recentActivity. onCreate registers HiveActivityLifecycleCallbacks with the application, which
 * turns concurrent-user analytics on when an activity starts and off when the app leaves the
 * foreground.
 */
package com.galvivo

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import app.hive.locale.LanguageHelper
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Logger.LogType
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.ui.OnActivityLifecycle

/**
 * The object keeps a strong static reference to an Activity for the life of the process, so the
 * lint check for that is suppressed.
 */
@SuppressLint("StaticFieldLeak")
object HiveActivity {
    // This is recent activity called to the activity.
    @get:JvmName("recentActivity")
    lateinit var recentActivity: Activity
        /**
         * Only the lifecycle hooks in this object can replace the activity. Reading it before the
         * first onCreate, onRestart, onStart or onResume throws
         * UninitializedPropertyAccessException.
         */
        private set

    /**
     * The JvmName on the property getter renames it to recentActivity() for Java, so it does not
     * clash with this explicit getter. Both read the same field.
     */
    fun getRecentActivity(): Activity = recentActivity
    /**
     * Duplicates are allowed, so a listener added twice gets every event twice. Listeners must not
     * register or unregister from inside a callback, because the hooks iterate this ArrayList
     * directly and its iterator throws ConcurrentModificationException on such changes.
     */
    private val onActivityLifecycleList = ArrayList<OnActivityLifecycle>()
    @JvmStatic
    fun registerHiveActivityLifecycleListeners(onActivityLifecycle: OnActivityLifecycle) {
        onActivityLifecycleList.add(onActivityLifecycle)
    }

    @JvmStatic
    fun unregisterHiveActivityLifecycleListeners(onActivityLifecycle: OnActivityLifecycle) {
        // Removes only the first matching entry, and does nothing if the listener is absent.
        onActivityLifecycleList.remove(onActivityLifecycle)
    }

    /**
     * Lets callers check before reading recentActivity. Configuration.context uses it to fall back
     * to the init context.
     */
    fun isActivityInitialized(): Boolean {
        return this::recentActivity.isInitialized
    }
    /**
     * Receives callbacks for every activity of the application, not only the host activity that
     * calls the hooks below.
     */
    class HiveActivityLifecycleCallbacks: Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityResumed(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityStarted(activity: Activity) {
            AnalyticsImpl.activateConCurrentUserLog()
        }

        override fun onActivityStopped(activity: Activity) {
            // getMyMemoryState fills this object with the importance of the current process.
            val state = ActivityManager.RunningAppProcessInfo()

            ActivityManager.getMyMemoryState(state)

            // When one activity stops while another of the app takes over, the process stays
            // foreground and logging continues. Logging stops only when the whole app leaves the
            // foreground.
            if (state.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                AnalyticsImpl.deactivateConcurrentUserLog()
            }
        }

    }
    @JvmStatic
    fun attachBaseContext(newBase: Context): ContextWrapper {
        // The host should return this wrapper from its own attachBaseContext, so that resources
        // resolve in hivecore's game language.
        return LanguageHelper.wrapBaseContext(newBase, com.prilerex.hivecore.Configuration.gameLanguage)
    }
    @JvmStatic
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.log(LogType.Verbose, "Hive", "[HiveActivity] onActivityResult")

        for (callbacks in onActivityLifecycleList) {
            callbacks.onActivityResult(
                activity, requestCode, resultCode, data
            )
        }
    }
    @JvmStatic
    fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
        Logger.log(LogType.Verbose, "Hive", "[HiveActivity] onConfigurationChanged")
        // The old orientation comes from LanguageHelper's current context, not from the activity.
        val context = LanguageHelper.getCurrentContext()
        val oldOrientation = context.resources.configuration.orientation
        val newOrientation = newConfig.orientation
        // Only an actual change is passed on. For example, portrait to landscape is forwarded, but
        // a locale-only change with the same orientation is not.
        if (oldOrientation != newOrientation) {
            LanguageHelper.setOrientation(newOrientation)
        }

        for (callbacks in onActivityLifecycleList) {
            callbacks.onConfigurationChanged(activity, newConfig)
        }
    }
    @JvmStatic
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Logger.log(LogType.Verbose, "Hive", "[HiveActivity] onCreate")
        recentActivity = activity
        // Fills in hivecore's SDK version only when it is blank. A value that is already set, such
        // as the one assigned when Configuration loads, is kept.
        com.prilerex.hivecore.Configuration.run {
            if(sdkVersion.isBlank()) sdkVersion = "15.2.1"
        }
        // Each call registers a new instance with the application.
        activity.application.registerActivityLifecycleCallbacks(HiveActivityLifecycleCallbacks())
        for (callbacks in onActivityLifecycleList) {
            callbacks.onCreate(activity, savedInstanceState)
        }
    }
    @JvmStatic
    fun onDestroy(activity: Activity) {
        // recentActivity is not cleared here, so it keeps pointing at the destroyed activity until
        // another hook replaces it.
        Logger.log(LogType.Verbose, "Hive", "[HiveActivity] onDestroy")


        for (callbacks in onActivityLifecycleList) {
            callbacks.onDestroy(activity)
        }
    }

    @JvmStatic
    fun onMultiWindowModeChanged(
        activity: Activity,
        isInMultiWindowMode: Boolean,
        newConfig: android.content.res.Configuration
    ) {
        Logger.log(LogType.Verbose, "Hive", "[HiveActivity] onMultiWindowModeChanged")

        for (callbacks in onActivityLifecycleList) {
            callbacks.onMultiWindowModeChanged(activity, isInMultiWindowMode, newConfig)
        }
    }
    @JvmStatic
    fun onNewIntent(activity: Activity, intent: Intent?) {
        Logger.log(LogType.Verbose, "Hive", "[HiveActivity] onNewIntent")

        for (callbacks in onActivityLifecycleList) {
            callbacks.onNewIntent(activity, intent)
        }
    }
    @JvmStatic
    fun onPause(activity: Activity) {
        Logger.log(LogType.Verbose, "Hive", "[HiveActivity] onPause")

        for (callbacks in onActivityLifecycleList) {
            callbacks.onPause(activity)
        }
    }
    @JvmStatic
    fun onRequestPermissionsResult(
        activity: Activity, requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        Logger.log(LogType.Verbose, "Hive", "[HiveActivity] onRequestPermissionsResult")

        for (callbacks in onActivityLifecycleList) {
            callbacks.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
        }
    }
    @JvmStatic
    fun onRestart(activity: Activity) {
        Logger.log(LogType.Verbose, "Hive", "[HiveActivity] onRestart")

        recentActivity = activity

        for (callbacks in onActivityLifecycleList) {
            callbacks.onRestart(activity)
        }
    }
    @JvmStatic
    fun onRestoreInstanceState(
        activity: Activity, savedInstanceState: Bundle?,
        persistentState: PersistableBundle?
    ) {
        Logger.log(LogType.Verbose, "Hive", "[HiveActivity] onRestoreInstanceState")

        for (callbacks in onActivityLifecycleList) {
            callbacks.onRestoreInstanceState(activity, savedInstanceState, persistentState)
        }
    }
    @JvmStatic
    fun onResume(activity: Activity) {
        Logger.log(LogType.Verbose, "Hive", "[HiveActivity] onResume")
        // Keeps recentActivity on the activity now in front, so callers of Configuration.context
        // get a live activity after switching screens.
        recentActivity = activity

        for (callbacks in onActivityLifecycleList) {
            callbacks.onResume(activity)
        }
    }
    @JvmStatic
    fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        Logger.log(LogType.Verbose, "Hive", "[HiveActivity] onSaveInstanceState")

        for (callbacks in onActivityLifecycleList) {
            callbacks.onSaveInstanceState(activity, outState)
        }
    }
    @JvmStatic
    fun onStart(activity: Activity) {
        Logger.log(LogType.Verbose, "Hive", "[HiveActivity] onStart")
        recentActivity = activity

        for (callbacks in onActivityLifecycleList) {
            callbacks.onStart(activity)
        }
    }

    @JvmStatic
    fun onStop(activity: Activity) {
        Logger.log(LogType.Verbose, "Hive", "[HiveActivity] onStop")

        for (callbacks in onActivityLifecycleList) {
            callbacks.onStop(activity)
        }
    }

    @JvmStatic
    fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        Logger.log(LogType.Verbose, "Hive", "[HiveActivity] onWindowFocusChanged")

        for (callbacks in onActivityLifecycleList) {
            callbacks.onWindowFocusChanged(activity, hasFocus)
        }
    }
}
