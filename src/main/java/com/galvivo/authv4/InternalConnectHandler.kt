/*
 * Callback for a connect request. On success it stores the provider's info in the local player,
 * persists and installs that player, then uploads the profile and finishes through
 * InternalConnectResultHandler. A blacklisted user first sees a dialog whose listener finishes the
 * connect. Any other code finishes at once, and a conflict code also records the conflicting
 * player.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Connect
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property

class InternalConnectHandler(val localPlayerInfo: AuthV4.PlayerInfo, val provider: AuthV4ProviderAdapter, val fApiName: String, val listener: AuthV4.AuthV4ConnectListener) : (ResultAPI, Connect, AuthV4.PlayerInfo?) -> Unit {
    override fun invoke(resultApi: ResultAPI, connect: Connect, info: AuthV4.PlayerInfo?) {
        if (resultApi.code == ResultAPI.Code.Success) {
            localPlayerInfo.providerInfoData.put(provider.idpType, provider.myProviderInfo)
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, localPlayerInfo.serialize())
            Property.INSTANCE.writeProperties()
            AuthV4Impl.playerInfo = localPlayerInfo

            AuthV4Impl.uploadProfile(localPlayerInfo, provider, InternalConnectResultHandler(resultApi, info, fApiName, listener))
        } else if (resultApi.code == ResultAPI.Code.AuthV4UserInBlacklist) {
            AuthV4Network.showBlacklistDialog(connect.response, resultApi, InternalConnectMaintenanceListener(info, fApiName, listener))
        } else {
            if (resultApi.code == ResultAPI.Code.AuthV4ConflictPlayer) {
                AuthV4Impl.recentConflictPlayerInfo = info
            }
            // The success and blacklist paths clear this flag in their follow-up handlers instead.
            AuthV4Impl.isInProgressSign = false
            AuthV4Impl.onConnectFinish(resultApi, info, fApiName, listener)
        }
    }
}
