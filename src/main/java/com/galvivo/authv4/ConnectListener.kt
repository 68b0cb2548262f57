/*
 * Continues connect after the provider login: success goes on to the server-side connect, and
 * failure ends the call at once.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

/**
 * connect 의 Provider 로그인 완료 콜백
 */
internal class ConnectListener(
    private val localPlayerInfo: AuthV4.PlayerInfo,
    private val provider: AuthV4ProviderAdapter,
    private val apiName: String,
    private val listener: AuthV4.AuthV4ConnectListener
) : AuthV4ProviderAdapter.ProviderLoginListener {
    override fun onProviderLoginListener(result: ResultAPI) {

        if (result.isSuccess) {
            // The in-progress flag is not cleared here, because internalConnect carries the flow
            // on.
            AuthV4Impl.internalConnect(localPlayerInfo, provider, apiName, listener)
            return
        }

        // Provider 의 로그인에 실패
        AuthV4Impl.isInProgressSign = false
        // The in-progress flag was just cleared so a new sign-in can start. The result is rebuilt
        // from the provider's error code, code and message, and no player info is passed.
        AuthV4Impl.onConnectFinish(ResultAPI(result.errorCode, result.code, result.message), null, apiName, listener)
    }
}
