/*
 * Forwards each activity lifecycle callback to the SDK modules for auth, purchases, push,
 * promotion, analytics, logging, platform helper and Facebook social, usually as fixed sequences
 * of static calls. It also manages the process-wide default uncaught exception handler through
 * three fields: onCreate fills them and installs a crash handler, and onDestroy for that same
 * activity clears them and restores the earlier handler. Both onNewIntent and onResume send a deep
 * link to PromotionImpl.processURI, taking either the intent's data string or its "action" extra.
 * When that call returns true, the handled value is removed from the intent.
 */
package com.galvivo

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.os.Process

import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.push.PushImpl
import com.galvivo.social.SocialFacebookImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle

import app.hive.locale.LanguageHelper

import unnamed.IAPV2Impl

/**
 * onCreate installs a default uncaught exception handler that captures the activity, and this
 * singleton keeps a reference to it until that activity's onDestroy; the lint warning is
 * suppressed for that reason.
 */
@SuppressLint("StaticFieldLeak")
object HiveSdkLifecycle : OnActivityLifecycle(), HiveLifecycle.HiveLifecycleListener {
    /**
     * The handler the crash handler delegates to, and the one onDestroy puts back; it is null when
     * no default existed before the first onCreate.
     */
    private var previousUncaughtExceptionHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * Lets onCreate recognize its own earlier handler, so a new crash handler never delegates to
     * an older one.
     */
    private var installedUncaughtExceptionHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * The activity captured by the latest onCreate; only that activity's onDestroy undoes the
     * crash handler setup.
     */
    private var handlerActivity: Activity? = null

    /**
     * Every result reaches all six receivers whatever the requestCode is; the last two receive no
     * activity.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        AuthImpl.onActivityResult(activity, requestCode, resultCode, data)
        IAPV2Impl.onActivityResult(activity, requestCode, resultCode, data)
        PlatformHelperImpl.onActivityResult(activity, requestCode, resultCode, data)
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
        AuthV4ProviderAdapter.onActivityResult(requestCode, resultCode, data)
        SocialFacebookImpl.getInstance().onActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
        // The orientation is applied only when it differs from the one in LanguageHelper's
        // context, so configuration changes that keep the orientation do nothing here.
        val oldOrientation = LanguageHelper.getCurrentContext().resources.configuration.orientation
        val newOrientation = newConfig.orientation
        if (oldOrientation != newOrientation) {
            LanguageHelper.setOrientation(newOrientation)
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        val window = activity.window
        Android.setOnSystemUiVisibilityChangeListener(window?.decorView)
        Android.setOnSystemUiVisibilityChangeListener(window?.decorView)
        Configuration.setContext(activity)
        SocialFacebookImpl.getInstance()
        PushImpl.onCreate(activity, savedInstanceState)
        AuthV4ProviderAdapter.onActivityCreated(activity, savedInstanceState)
        // Each crash first records an analytics pause for the captured activity, then goes to
        // whichever handler was the default before. A later onCreate replaces the handler
        // installed here instead of wrapping it, and onDestroy restores the previous one.
        val currentUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Example: the first onCreate sees the platform handler H0, so it delegates to H0. A
        // second onCreate sees our H1, which equals installedUncaughtExceptionHandler, so it
        // reuses previousUncaughtExceptionHandler (H0). As a result, a crash triggers one
        // analytics pause rather than one for each created activity.
        val defaultUncaughtExceptionHandler =
            if (currentUncaughtExceptionHandler != null && currentUncaughtExceptionHandler === installedUncaughtExceptionHandler) {
                previousUncaughtExceptionHandler
            } else {
                currentUncaughtExceptionHandler
            }
        val handler = (object : Thread.UncaughtExceptionHandler {
            override fun uncaughtException(t: Thread, e: Throwable) {
                AnalyticsImpl.onPause(activity)
                if (defaultUncaughtExceptionHandler != null) {
                    defaultUncaughtExceptionHandler.uncaughtException(t, e)
                } else {
                    // This branch runs only when no earlier handler existed; the process is then
                    // ended directly, because nothing else would terminate it.
                    e.printStackTrace()
                    Process.killProcess(Process.myPid())
                    System.exit(0)
                }
            }
        })
        // All three fields are stored before the handler is installed, so onDestroy always finds a
        // matching set.
        previousUncaughtExceptionHandler = defaultUncaughtExceptionHandler
        installedUncaughtExceptionHandler = handler
        handlerActivity = activity
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }

    override fun onDestroy(activity: Activity) {
        // If an older activity is destroyed after a newer one has been created, this test fails
        // and the newer activity's handler stays in place.
        if (handlerActivity === activity) {
            // The previous handler is restored only when ours is still the default; if other code
            // replaced it since, that replacement is kept, but our references are still dropped.
            if (Thread.getDefaultUncaughtExceptionHandler() === installedUncaughtExceptionHandler) {
                Thread.setDefaultUncaughtExceptionHandler(previousUncaughtExceptionHandler)
            }
            installedUncaughtExceptionHandler = null
            previousUncaughtExceptionHandler = null
            handlerActivity = null
        }
        PushImpl.onDestroy(activity)
        IAPV2Impl.onDestroy(activity)
        AuthV4ProviderAdapter.onActivityDestroyed()
    }

    override fun onInitializeFinished() {}
    override fun onInitializeFinishedJavaSdkV1() {
        super.onInitializeFinishedJavaSdkV1()
    }

    override fun onMultiWindowModeChanged(activity: Activity, isInMultiWindowMode: Boolean, newConfig: android.content.res.Configuration) {}
    override fun onNewIntent(activity: Activity, intent: Intent?) {
        RemoteLoggerV2.onNewIntent(activity, intent)
        // The data string takes precedence, so when both are present the "action" extra is neither
        // processed nor removed in this call.
        if (intent?.dataString != null) {
            LoggerImpl.i("MainActivity", "onNewIntent::intent.getDataString : " + intent?.getDataString())
            // Clearing the data only after a true result means a URI that processURI declines
            // stays on the intent.
            if (intent?.dataString?.let { PromotionImpl.processURI(it) } == true) {
                intent?.data = null
            }
        } else if (intent?.getStringExtra("action") != null) {
            LoggerImpl.i("MainActivity", "onNewIntent::intent.getStringExtra(\"action\") : " + intent?.getStringExtra("action"))
            if (intent?.getStringExtra("action")?.let { PromotionImpl.processURI(it) } == true) {
                intent?.removeExtra("action")
            }
        } else {
            LoggerImpl.i("MainActivity", "onNewIntent::intent has no value")
        }
        // Called even when the intent is null, after any promotion URI has been removed.
        AuthV4ProviderAdapter.onActivityNewIntent(intent)
        PushImpl.onNewIntent(activity, intent)
    }

    override fun onPause(activity: Activity) {
        AnalyticsImpl.onPause(activity)
        IAPV2Impl.onPause(activity)
        PushImpl.onPause(activity)
    }

    override fun onProcessUri(uri: String) {
        PromotionImpl.processURI(uri)
    }

    override fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        AuthImpl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
        PlatformHelperImpl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
    }

    /**
     * Clears in-memory state for both auth modules and touches no other module.
     */
    override fun onReset() {
        AuthImpl.memoryReset()
        AuthV4Impl.memoryReset()
    }

    override fun onRestart(activity: Activity) {}
    override fun onRestoreInstanceState(
        activity: Activity,
        savedInstanceState: Bundle?,
        persistentState: PersistableBundle?
    ) {}

    /**
     * The order runs analytics, purchases, advertising id, auth provider, push, promotion and
     * logging, and the promotion URI check comes after all of them.
     */
    override fun onResume(activity: Activity) {
        AnalyticsImpl.onResume(activity)
        IAPV2Impl.onResume(activity)
        Android.updateAdvertisingId()
        AuthV4ProviderAdapter.onActivityResumed(activity)
        PushImpl.onResume(activity)
        PromotionImpl.onResume(activity)
        RemoteLoggerV2.onResume(activity)

        // The launch intent is checked again on every resume. A URI that processURI accepts is
        // removed and handled once, while a declined one is retried on each later resume.
        val intent = activity.intent
        if (intent?.dataString != null) {
            LoggerImpl.i("MainActivity", "onResume::intent.getDataString : " + intent.getDataString())
            if (intent.dataString?.let { PromotionImpl.processURI(it) } == true) {
                intent.setData(null)
            }
        } else if (intent?.getStringExtra("action") != null) {
            LoggerImpl.i(
                "MainActivity",
                "onResume::intent.getStringExtra(\"action\") :" + intent.getStringExtra("action")
            )
            if (intent.getStringExtra("action")?.let { PromotionImpl.processURI(it) } == true) {
                intent?.removeExtra("action")
            }
        } else {
            LoggerImpl.i("MainActivity", "onResume::intent has no value")
        }
    }

    override fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        AuthV4ProviderAdapter.onActivitySaveInstanceState(outState)
    }

    override fun onSetupFinished() {}
    override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) {}
    override fun onSignOut() {}
    /**
     * AuthImpl, AuthV4Impl, the provider adapter and push receive start in this order, and onStop
     * calls the same four in the same order.
     */
    override fun onStart(activity: Activity) {
        AuthImpl.onStart(activity)
        AuthV4Impl.onStart(activity)
        AuthV4ProviderAdapter.onActivityStarted()
        PushImpl.onStart(activity)
    }

    override fun onStop(activity: Activity) {
        AuthImpl.onStop(activity)
        AuthV4Impl.onStop(activity)
        AuthV4ProviderAdapter.onActivityStopped()
        PushImpl.onStop(activity)
    }

    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {}
}
