/*
 * Handles the server's reply to signing in an existing player. Success and generic failure both
 * fall through to one shared onSignInFinish call at the end. The blacklist and invalid-session
 * branches return early because their listeners finish the sign-in themselves:
 * InternalSignInPlayerMaintenanceListener calls onSignInFinish, and
 * InternalSignInPlayerSignOutListener reports the saved error.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SignInPlayer
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property

class InternalSignInPlayerCallback(
        private val playerInfo: AuthV4.PlayerInfo?,
        private val apiName: String,
        private val listener: AuthV4.AuthV4SignInListener
) : (ResultAPI, SignInPlayer, AuthV4.PlayerInfo) -> Unit {

    override fun invoke(resultApi: ResultAPI, signInPlayer: SignInPlayer, responsePlayerInfo: AuthV4.PlayerInfo) {
        if (resultApi.isSuccess) {
            // Storage is skipped when serialize yields null, but AuthV4Impl.playerInfo is still
            // replaced on the next step.
            responsePlayerInfo.serialize()?.let {
                Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, it)
                Property.INSTANCE.writeProperties()
            }

            AuthV4Impl.playerInfo = responsePlayerInfo

            AuthV4Impl.playerInfo?.let {
                for (providerType in it.providerInfoData.keys) {
                    AuthV4ProviderAdapter.getInstance(providerType)
                }
            }
        } else if (resultApi.errorCode == ResultAPI.BLACKLIST) {
            AuthV4Network.showBlacklistDialog(
                    signInPlayer.response,
                    resultApi,
                    InternalSignInPlayerMaintenanceListener(resultApi, playerInfo, apiName, listener)
            )
            // Returns so onSignInFinish is not reached here; the maintenance listener calls it
            // later.
            return
        } else if (resultApi.errorCode == ResultAPI.INVALID_SESSION) {
            // 로그아웃 처리 후 에러 전달
            AuthV4Impl.isInProgressSign = false
            AuthV4Impl.signOut(InternalSignInPlayerSignOutListener(listener, resultApi))
            return
        } else {
            AuthV4Impl.playerInfo = null
        }

        AuthV4Impl.onSignInFinish(resultApi, playerInfo, apiName, listener)
    }

}
