/*
 * Treats Apple as a provider that refuses requests: login, logout, profile and friend calls log a
 * warning and return a NOT_SUPPORTED result with the AuthV4NotSupportedProviderType code. Replies
 * go through toMainThread or mainThreadHandler, so listeners run on the main thread and are never
 * called from inside the caller's own frame.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal object AuthV4ProviderApple : AuthV4ProviderAdapter(AuthV4.ProviderType.APPLE) {
    /**
     * Returns true whatever the login state, although nothing in this object ever sets one.
     */
    override fun isProvisionalKey(): Boolean {
        return true
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.w(AuthV4.TAG, "[Login] Apple is not supported provider.")
        toMainThread(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.AuthV4NotSupportedProviderType,
                "[Login] Apple is not supported provider."
            ), listener
        )
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG, "[Logout] Apple is not supported provider.")
        toMainThread(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.AuthV4NotSupportedProviderType,
                "[Logout] Apple is not supported provider."
            ), listener
        )
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {

    }

    override fun getProfile() {
        // With a null listener the refusal is only logged and no callback is made.
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w(AuthV4.TAG, "[getProfile] Apple is not supported provider.")
        // The Runnable is posted even when listener is null, and the null-safe call then does
        // nothing.
        mainThreadHandler.post(object : Runnable {
            override fun run() {
                listener?.onProviderGetProfileListener(
                    ResultAPI(
                        ResultAPI.NOT_SUPPORTED,
                        ResultAPI.Code.AuthV4NotSupportedProviderType,
                        "[getProfile] Apple is not supported provider."
                    )
                )
            }
        })
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] Apple is not supported provider.")
        mainThreadHandler.post(object : Runnable {
            override fun run() {
                // The friend list passed back is null, not empty, so callers must null-check it.
                listener.onProviderFriendsListener(
                    ResultAPI(
                        ResultAPI.NOT_SUPPORTED,
                        ResultAPI.Code.AuthV4NotSupportedProviderType,
                        "[getFriends] Apple is not supported provider."
                    ), null
                )
            }
        })
    }
}
