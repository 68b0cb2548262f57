/*
 * Tracks push state for one remote push type and sends the device token through PushNetwork.tokens
 * on start, login and logout. initialize stores the account that is passed to the token call.
 * Login and logout clear that account first, so those sends pass null. The other lifecycle hooks
 * do nothing unless a subclass overrides them. isRequireSendToken records whether the last send
 * failed, and onStart resends only when it is set.
 */
package com.galvivo.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl

abstract class BaseRemotePush(
    val context: Context,
    val remotePushType: PushImpl.RemotePushType
) {
    var isEnablePush: Boolean = true
    var isRequireSendToken: Boolean = false
    var packageName: String? = null

    private var cachedAccount: AuthV4Impl.AccountV4? = null

    /**
     * Overrides that skip the super call leave cachedAccount unset.
     */
    open fun initialize(userSenderIDs: Array<String>?, cachedAccount: AuthV4Impl.AccountV4) {
        this.cachedAccount = cachedAccount
    }

    /**
     * The argument is looked up as a package name. getPackageInfo throws for an unknown name, and
     * any exception maps to false.
     */
    fun checkForAvailability(className: String): Boolean {
        return try {
            Push.TAG.let { LoggerImpl.d(it, "checkIfServiceAvailable of <$className>") }
            context.packageManager.getPackageInfo(className, PackageManager.GET_ACTIVITIES)
            Push.TAG.let { LoggerImpl.d(it, "checkIfServiceAvailable return true") }
            true
        } catch (e: java.lang.Exception) {
            Push.TAG.let { LoggerImpl.d(it, "checkIfServiceAvailable return false") }
            false
        }
    }

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) = Unit

    open fun onStart(activity: Activity) {
        if (isRequireSendToken) {
            registerToken(null, "resume")
        }
    }

    open fun onResume(activity: Activity) = Unit

    open fun onPause(activity: Activity) = Unit

    open fun onStop(activity: Activity) = Unit

    open fun onDestroy() = Unit

    open fun onNewIntent(activity: Activity, intent: Intent?) = Unit

    open fun onLogin() {
        cachedAccount = null
        registerToken(null, "login")
    }

    open fun onLogout() {
        cachedAccount = null
        registerToken(null, "logout")
    }

    fun registerToken(remotePush: Push.RemotePush?, logMessage: String) {
        Push.TAG.let {
            LoggerImpl.iL(
                it, "[PushImpl::registerToken] \n" +
                        "    remotePush : $remotePush\n" +
                        "    remotePushType : $remotePushType\n" +
                        "    logMessage : $logMessage\n"
            )
        }

        // The name is taken before the network call so that the callback log names the caller.
        val callMethodName = LoggerImpl.getCallMethodName(2)
        // Under the age gate the send is skipped and isRequireSendToken keeps its previous value,
        // so onStart keeps calling back here.
        if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            Push.TAG.let { LoggerImpl.i(it, "[registerToken] Push can't use because of age gate under 13 rule.") }
            return
        }
        // The flag first takes the inverse of what tokens returns. The callback then sets it to
        // true when the response failed, so a failed send is retried on the next onStart.
        this.isRequireSendToken = !PushNetwork.tokens(cachedAccount, remotePush, remotePushType, logMessage) { tokens ->
            isRequireSendToken = !tokens.getResponse().isSuccess
            LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, (tokens.getResponse().response.result).toString())
        }
    }
}
