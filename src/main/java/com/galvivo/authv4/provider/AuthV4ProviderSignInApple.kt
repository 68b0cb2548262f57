/*
 * Makes the Sign in with Apple provider turn down every request with a not-supported failure.
 * Login and the one-argument logout log a warning and give toMainThread a ResultAPI built from
 * NOT_SUPPORTED and AuthV4NotSupportedProviderType. Profile and friends requests wrap the same
 * kind of result in a Runnable posted to mainThreadHandler, so the listener hears back only after
 * the call returns.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

object AuthV4ProviderSignInApple: AuthV4ProviderAdapter(ProviderType.SIGNIN_APPLE) {

    /**
     * Returns true unconditionally, with no state consulted.
     */
    override fun isProvisionalKey(): Boolean =
        true

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.w(AuthV4.TAG,"[Login] SignInApple is not supported provider.")

        // The log text and the result message are the same string, so a change to one should be
        // made in both.
        val result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Login] SignInApple is not supported provider.")
        toMainThread(result, listener)
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG,"[Logout] SignInApple is not supported provider.")

        val result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Logout] SignInApple is not supported provider.")
        toMainThread(result, listener)
    }

    override fun getProfile() {
        this.getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w(AuthV4.TAG,"[getProfile] SignInApple is not supported provider.")

        // When the listener is null, as it is when the no-argument getProfile calls this, the
        // Runnable is still posted but calls nothing when it runs.
        val mainThread = Runnable {
            listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getProfile] SignInApple is not supported provider."))
        }
        mainThreadHandler.post(mainThread)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG,"[getFriends] SignInApple is not supported provider.")

        val mainThread = Runnable {
            listener.onProviderFriendsListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getFriends] SignInApple is not supported provider."), null)
        }
        mainThreadHandler.post(mainThread)
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {

    }
}
