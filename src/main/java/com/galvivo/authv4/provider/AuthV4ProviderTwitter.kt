/*
 * Makes the Twitter provider refuse every request with a not-supported failure. Each refusal first
 * logs a warning and then builds a ResultAPI from NOT_SUPPORTED and
 * AuthV4NotSupportedProviderType. Login and the one-argument logout hand that result to
 * toMainThread. Profile and friends requests post a Runnable to mainThreadHandler, so their
 * listeners are called after the method returns and never during it.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

object AuthV4ProviderTwitter : AuthV4ProviderAdapter(ProviderType.TWITTER) {

    /**
     * Returns true unconditionally, with no state consulted.
     */
    override fun isProvisionalKey(): Boolean =
        true

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.w(AuthV4.TAG,"[Login] Twitter is not supported provider.")
        val result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Login] Twitter is not supported provider.")
        toMainThread(result, listener)
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG,"[Logout] Twitter is not supported provider.")

        val result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Logout] Twitter is not supported provider.")
        toMainThread(result, listener)
    }

    override fun getProfile() {
        this.getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w(AuthV4.TAG,"[getProfile] Twitter is not supported provider.")
        // The no-argument getProfile passes null, so the Runnable is still posted but calls
        // nothing when it runs.
        val mainThread = Runnable {
            listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getProfile] Twitter is not supported provider."))
        }
        mainThreadHandler.post(mainThread)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG,"[getFriends] Twitter is not supported provider.")

        val mainThread = Runnable {
            // The friends argument is always null, since this provider never fetches any friends.
            listener.onProviderFriendsListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getFriends] Twitter is not supported provider."), null)
        }
        mainThreadHandler.post(mainThread)
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {

    }
}
