/*
 * Handles the server's answer to disconnect. A blacklist failure shows the blacklist dialog, whose
 * dismissal finishes through DisconnectMaintenanceListener, and any other failure finishes at
 * once. On success the provider is removed from the local player info, which is saved and set as
 * AuthV4Impl.playerInfo, and then the provider is logged out. DisconnectProviderLogoutListener
 * reports the server's result once that logout completes. OnResponse adapts a raw Disconnect
 * response into the (ResultAPI, Disconnect) pair this callback takes.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Disconnect
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property

/**
 * disconnect API 콜백
 */
internal class DisconnectCallback(
    private val localPlayerInfo: AuthV4.PlayerInfo,
    private val providerType: AuthV4.ProviderType,
    private val apiName: String,
    private val listener: AuthV4.AuthV4DisconnectListener
) : Function2<ResultAPI, Disconnect, Unit> {
    override fun invoke(resultApi: ResultAPI, disconnect: Disconnect) {
        if (!resultApi.isSuccess) {
            // Blacklisted accounts get the blacklist dialog, and the flow ends only when
            // DisconnectMaintenanceListener is called, which clears the in-progress flag there.
            if (resultApi.errorCode == ResultAPI.BLACKLIST) {
                AuthV4Network.showBlacklistDialog(
                    disconnect.response!!, resultApi, DisconnectMaintenanceListener(apiName, listener)
                )
                return
            }

            // 블랙리스트 계정이 아니거나 에러를 처리하지 않는 에러는 standard 로 보내준다
            AuthV4Impl.isInProgressSign = false
            AuthV4Impl.onDisconnectFinish(resultApi, apiName, listener)
            return
        }

        // API 처리가 성공하면 playerInfo 저장을 진행합니다
        localPlayerInfo.providerInfoData.remove(providerType)
        // The provider is dropped from the local copy first, so both the stored serialized player
        // info and AuthV4Impl.playerInfo no longer list it.
        val playerInfoSerialize = localPlayerInfo.serialize()
        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, playerInfoSerialize)
        Property.INSTANCE.writeProperties()
        AuthV4Impl.playerInfo = localPlayerInfo

        // Provider 의 logout 수행
        val provider = AuthV4ProviderAdapter.getInstance(providerType)
        // With an unknown provider type, the disconnect stays saved locally, but the caller gets
        // INVALID_PARAM with AuthV4InvalidProviderType.
        if (provider == null) {
            val message = "[disconnect] this provider type is invalid. : $providerType"
            LoggerImpl.w(AuthV4.TAG, message)

            AuthV4Impl.isInProgressSign = false
            AuthV4Impl.onDisconnectFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, message), apiName, listener)
            return
        }

        // The final result is the server's resultApi; the outcome of the logout is not used.
        provider.logout(DisconnectProviderLogoutListener(resultApi, apiName, listener))
    }

    /**
     * Wraps a callback so a raw Disconnect can be passed in, converting its response with
     * AuthV4Network.toResultAPI.
     */
    internal class OnResponse(private val callback: (ResultAPI, Disconnect) -> Unit) : Function1<Disconnect, Unit> {

        override fun invoke(it: Disconnect) {
            callback(AuthV4Network.toResultAPI(it.response!!), it)
        }
    }
}
