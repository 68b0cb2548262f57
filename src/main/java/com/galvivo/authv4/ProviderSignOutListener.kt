/*
 * Ends a provider sign-out by clearing AuthV4Impl's sign-in progress flag, then reporting finish
 * with a default-constructed ResultAPI; the provider's own result is not forwarded.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

class ProviderSignOutListener(
    private val apiName: String,
    private val listener: AuthV4.AuthV4SignOutListener
) : AuthV4ProviderAdapter.ProviderLogoutListener {

    override fun onProviderLogoutListener(result: ResultAPI) {
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onSignOutFinish(ResultAPI(), apiName, listener)
    }
}
