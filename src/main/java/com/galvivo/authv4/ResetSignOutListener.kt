/*
 * Finishes a reset after sign-out. It resets the lifecycle, deletes the property file, clears the
 * setup and request flags and the IdP list, then resets memory state.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle

class ResetSignOutListener : AuthV4.AuthV4SignOutListener {
    override fun onAuthV4SignOut(result: ResultAPI) {
        if (result.isFailure) {
            // A failed sign-out falls back to logging out every provider.
            AuthV4ProviderAdapter.allLogout(ResetProviderLogoutListener())
        }

        HiveLifecycle.onReset()
        Property.INSTANCE.deletePropertyFile()

        AuthV4Impl.isSetup = false
        AuthV4Impl.isInProgressSetup = false

        AuthV4Impl.isExecutedGetIDPList = false
        AuthV4Impl.isExecutedAgreement = false

        AuthV4Impl.idpList.clear()

        AuthV4Impl.memoryReset()
    }
}
