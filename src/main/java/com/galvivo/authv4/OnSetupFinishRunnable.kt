/*
 * When run, passes the setup outcome, the auto sign-in flag, the did and the provider type list to
 * the internal setup listener. Nothing happens if no listener is registered.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class OnSetupFinishRunnable internal constructor(
        private val resultApi: ResultAPI,
        private val isAutoSignIn: Boolean,
        private val did: String?,
        private val providerTypeList: ArrayList<AuthV4.ProviderType>?
) : Runnable {

    override fun run() {
        AuthV4Impl.internalAuthV4SetupListener?.onAuthV4Setup(resultApi, isAutoSignIn, did, providerTypeList)
    }

}
