/*
 * Provider logout listener that does nothing with the result; the reset path uses it.
 */
package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

class ResetProviderLogoutListener : AuthV4ProviderAdapter.ProviderLogoutListener {
    override fun onProviderLogoutListener(result: ResultAPI) {}
}
