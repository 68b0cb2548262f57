/*
 * Runs once the conflicting provider has logged out: it logs the logout result, clears the recent
 * conflict player info, and finishes sign-in with a CANCELED AuthV4CancelDialog result.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

class ConflictSelectionLogoutListener(val conflictProviderType: AuthV4.ProviderType, val fApiName: String, val listener: AuthV4.AuthV4SignInListener?) :
    AuthV4ProviderAdapter.ProviderLogoutListener {
    override fun onProviderLogoutListener(result: ResultAPI) {
        LoggerImpl.w(AuthV4.TAG, "$conflictProviderType logout: $result")

        // 마지막으로 사용된 ConflictPlayerInfo 삭제
        AuthV4Impl.recentConflictPlayerInfo = null

        LoggerImpl.w(AuthV4.TAG, "[selectLogin] webView select error (canceled)")
        // The logout result is only logged; sign-in ends as canceled with no player info whatever
        // that result was.
        AuthV4Impl.onSignInFinish(
            ResultAPI(
                ResultAPI.CANCELED,
                ResultAPI.Code.AuthV4CancelDialog,
                "[selectLogin] webView select error (canceled)"
            ), null, fApiName, listener
        )
    }
}
