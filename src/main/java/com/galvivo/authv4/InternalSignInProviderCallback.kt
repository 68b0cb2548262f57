/*
 * Handles the server's reply to a sign-in through an identity provider. On success the player is
 * stored in AuthV4Impl and, when it serializes, in properties; the profile is then uploaded
 * through the provider before the sign-in finishes via InternalSignInProviderFinishCallback.
 * Blacklist and invalid-session errors hand off to dialog and sign-out listeners. Other failures
 * keep the returned player, which may be null, and finish with the error.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SignInIdp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property

class InternalSignInProviderCallback(
        private val apiName: String,
        private val listener: AuthV4.AuthV4SignInListener,
        private val provider: AuthV4ProviderAdapter
) : (ResultAPI, SignInIdp, AuthV4.PlayerInfo?) -> Unit {

    override fun invoke(resultApi: ResultAPI, signInIdp: SignInIdp, playerInfo: AuthV4.PlayerInfo?) {
        if (resultApi.isSuccess && playerInfo != null) {
            AuthV4Impl.playerInfo = playerInfo
            playerInfo.serialize()?.let {
                Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, it)
                Property.INSTANCE.writeProperties()

                // The upload's result is not forwarded; the finish callback reports this sign-in
                // result instead.
                AuthV4Impl.uploadProfile(playerInfo, provider, InternalSignInProviderFinishCallback(resultApi, playerInfo, apiName, listener))
            }
        } else if (resultApi.errorCode == ResultAPI.BLACKLIST) {
            AuthV4Network.showBlacklistDialog(
                    signInIdp.response,
                    resultApi,
                    InternalSignInProviderMaintenanceListener(playerInfo, resultApi, apiName, listener)
            )
        } else if (resultApi.errorCode == ResultAPI.INVALID_SESSION) {
            // 로그아웃 처리 후 에러 전달
            AuthV4Impl.isInProgressSign = false
            AuthV4Impl.signOut(InternalSignInProviderSignOutListener(listener, resultApi))
        } else {
            AuthV4Impl.playerInfo = playerInfo
            AuthV4Impl.onSignInFinish(resultApi, playerInfo, apiName, listener)
        }
    }

}
