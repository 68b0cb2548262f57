/*
 * Forwards a provider login result for checkProvider to AuthV4Impl.onCheckProviderFinish, together
 * with the provider's own info.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

/**
 * checkProvider 의 Provider 로그인 완료 콜백
 */
internal class CheckProviderListener(
    private val provider: AuthV4ProviderAdapter,
    private val apiName: String,
    private val listener: AuthV4.AuthV4CheckProviderListener
) : AuthV4ProviderAdapter.ProviderLoginListener {
    override fun onProviderLoginListener(result: ResultAPI) {
        // On failure the original code is replaced by AuthV4ResponseFailCheckProvider and its
        // message is kept, so callers always see one failure code.
        if (result.isFailure) {
            AuthV4Impl.onCheckProviderFinish(
                ResultAPI(ResultAPI.Code.AuthV4ResponseFailCheckProvider, result.message),
                provider.myProviderInfo, apiName, listener
            )
            return
        }

        AuthV4Impl.onCheckProviderFinish(result, provider.myProviderInfo, apiName, listener)
    }
}
