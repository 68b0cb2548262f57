/*
 * Makes the Weibo provider refuse every request with a not-supported failure. Each refusal logs a
 * warning and builds a ResultAPI from NOT_SUPPORTED and AuthV4NotSupportedProviderType. Login and
 * logout send that result through toMainThread, and profile and friends requests post it to
 * mainThreadHandler. There are two ways this differs from its sibling providers: getProfile posts
 * nothing when no listener is given, and the two-argument logout forwards to the one-argument
 * form.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

object AuthV4ProviderWeibo :AuthV4ProviderAdapter(ProviderType.WEIBO) {

    /**
     * Returns true unconditionally, with no state consulted.
     */
    override fun isProvisionalKey(): Boolean =
        true

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.w(AuthV4.TAG,"[Login] Weibo is not supported provider.")

        val result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Login] Weibo is not supported provider.")
        toMainThread(result, listener)
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG,"[Logout] Weibo is not supported provider.")

        val result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Logout] Weibo is not supported provider.")
        toMainThread(result, listener)
    }

    override fun getProfile() {
        this.getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w(AuthV4.TAG,"[getProfile] Weibo is not supported provider.")

        // The let block means a null listener, as the no-argument getProfile passes, posts no
        // Runnable at all.
        listener?.let {
            val mainThread = Runnable {
                listener.onProviderGetProfileListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getProfile] Weibo is not supported provider."))
            }
            mainThreadHandler.post(mainThread)
        }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG,"[getFriends] Weibo is not supported provider.")

        val mainThread = Runnable {
            // The friends argument is always null, since this provider never fetches any friends.
            listener.onProviderFriendsListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getFriends] Weibo is not supported provider."), null)
        }
        mainThreadHandler.post(mainThread)
    }

    /**
     * bRemoveProviderAlso is ignored. Forwarding the call means this listener also gets the logged
     * warning and the not-supported result.
     */
    override fun logout(logoutLstener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutLstener)
    }

}
