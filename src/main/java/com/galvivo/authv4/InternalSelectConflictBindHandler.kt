/*
 * Handles the response to choosing an IDP during conflict resolution. On success it attaches the
 * conflicting provider's info to the returned player, persists and installs that player, and
 * clears the stored conflict player. It then uploads the profile if an adapter exists for that
 * provider, and finishes sign-in. A blacklist error shows a dialog first, and other failures
 * finish directly.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SelectIdp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property

class InternalSelectConflictBindHandler(val conflictProviderInfo: AuthV4.ProviderInfo, val fApiName: String, val listener: AuthV4.AuthV4SignInListener) : (ResultAPI, SelectIdp, AuthV4.PlayerInfo) -> Unit {
    override fun invoke(resultApi: ResultAPI, selectIdp: SelectIdp, playerInfo: AuthV4.PlayerInfo) {
        if (resultApi.isSuccess == true) {
            playerInfo.providerInfoData.put(conflictProviderInfo.providerType, conflictProviderInfo)
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, playerInfo.serialize())
            Property.INSTANCE.writeProperties()
            AuthV4Impl.playerInfo = playerInfo
            AuthV4Impl.recentConflictPlayerInfo = null
            val provider = AuthV4ProviderAdapter.getInstance(conflictProviderInfo.providerType)
            if (provider != null) {
                AuthV4Impl.uploadProfile(playerInfo, provider, InternalSelectConflictBindResultHandler(resultApi, playerInfo, fApiName,listener))
            } else {
                AuthV4Impl.onSignInFinish(resultApi, playerInfo, fApiName,listener)
            }
        } else if (resultApi.errorCode == ResultAPI.BLACKLIST) {
            AuthV4Network.showBlacklistDialog(selectIdp.response, resultApi, InternalSelectConflictBindMaintenanceListener(fApiName,listener))
        } else {
            AuthV4Impl.onSignInFinish(resultApi, playerInfo, fApiName,listener)
        }
    }
}
