package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

/**
 * disconnect 해당하는 Provider 의 Logout 완료 콜백
 */
internal class DisconnectProviderLogoutListener(
    private val resultApi: ResultAPI,
    private val apiName: String,
    private val listener: AuthV4.AuthV4DisconnectListener
) : AuthV4ProviderAdapter.ProviderLogoutListener {
    /**
     * The logout result is ignored. The caller gets the saved disconnect result instead.
     */
    override fun onProviderLogoutListener(result: ResultAPI) {
        // Provider 로그아웃은 따로 체크하지 않음
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onDisconnectFinish(resultApi, apiName, listener)
    }
}
