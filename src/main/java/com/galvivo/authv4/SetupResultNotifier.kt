/*
 * Runnable that logs the setup result under the API name, then passes the result, auto sign-in
 * flag, DID and provider list unchanged to the optional listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class SetupResultNotifier(
    val fApiName: String,
    val result: ResultAPI,
    val setListener: AuthV4.AuthV4SetupListener?,
    val isAutoSignIn: Boolean,
    val did: String?,
    val providerTypeList: ArrayList<AuthV4.ProviderType>?
) : Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$result")
        setListener?.onAuthV4Setup(result, isAutoSignIn, did, providerTypeList)
    }
}
