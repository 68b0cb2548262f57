/*
 * Receives a provider's login result and routes the sign-in. A failed result, or a success whose
 * provider user ID is null or blank, ends the sign-in through AuthV4Impl.onSignInFinish with no
 * player info. A usable ID continues to AuthV4Impl.processGamerId.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

class ProviderSignInListener(
    private val provider: AuthV4ProviderAdapter,
    private val apiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : AuthV4ProviderAdapter.ProviderLoginListener {

    override fun onProviderLoginListener(result: ResultAPI) {
        if (result.isSuccess) {
            val userId = provider.userId
            // A blank ID such as "  " is treated the same as null.
            if (userId == null || userId.isBlank()) {
                AuthV4Impl.onSignInFinish(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ResponseFailProviderUserID,
                        "idp user id is empty."
                    ), null, apiName, listener
                )
            } else {
                AuthV4Impl.processGamerId(provider, apiName, listener)
            }
        } else {
            AuthV4Impl.onSignInFinish(result, null, apiName, listener)
        }
    }
}
