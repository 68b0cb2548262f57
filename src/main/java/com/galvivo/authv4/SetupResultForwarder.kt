/*
 * Wraps the caller's setup listener: it clears the in-progress flag, marks AuthV4 as set up and
 * starts analytics on success, then posts every result to the caller on the main looper through
 * SetupResultNotifier.
 */
package com.galvivo.authv4

import com.prilerex.hivecore.Configuration
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle

internal class SetupResultForwarder(val fApiName: String, val setListener: AuthV4.AuthV4SetupListener?) : AuthV4.AuthV4SetupListener {
    override fun onAuthV4Setup(
        result: ResultAPI,
        isAutoSignIn: Boolean,
        did: String?,
        providerTypeList: ArrayList<AuthV4.ProviderType>?
    ) {
        // The flag is cleared on failure as well as success, so setup can be called again after a
        // failure.
        AuthV4Impl.isInProgressSetup = false
        if (result.isSuccess) {
            AuthV4Impl.isSetup = true
            AnalyticsImpl.setTransferReadyState(true)
            HiveLifecycle.onSetupFinished(ConfigurationImpl.providersFromHiveConfig)
            // A null DID is passed to analytics as an empty string.
            AnalyticsImpl.initialize(did ?: "", Configuration.analyticsId)
        }

        // 성공, 실패 모두 메인 스레드에서 setup 결과를 전달함
        AuthV4Impl.mainLooperHandler.post(SetupResultNotifier(fApiName, result, setListener, isAutoSignIn, did, providerTypeList))
    }
}
