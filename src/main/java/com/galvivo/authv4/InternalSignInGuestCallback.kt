/*
 * Handles the server's reply to a guest sign-in by choosing one of four outcomes from the result.
 * On success with a player, the player is saved as a serialized property and in AuthV4Impl before
 * the sign-in finishes. A blacklist error shows a dialog whose listener carries the original
 * result. An invalid session triggers a sign-out first. Any other failure clears the stored player
 * and finishes with the error.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SignIn
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property

internal class InternalSignInGuestCallback(
        private val apiName: String,
        private val listener: AuthV4.AuthV4SignInListener
) : (ResultAPI, SignIn, AuthV4.PlayerInfo?) -> Unit {

    override fun invoke(resultApi: ResultAPI, signIn: SignIn, playerInfo: AuthV4.PlayerInfo?) {
        if (resultApi.isSuccess && playerInfo != null) {
            val playerInfoStr = playerInfo.serialize()
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, playerInfoStr)
            Property.INSTANCE.writeProperties()

            AuthV4Impl.playerInfo = playerInfo
            // Finishes with a newly built ResultAPI rather than the one received from the server.
            AuthV4Impl.onSignInFinish(ResultAPI(), playerInfo, apiName, listener)
        } else if (resultApi.errorCode == ResultAPI.BLACKLIST) {
            AuthV4Network.showBlacklistDialog(
                    signIn.response,
                    resultApi,
                    SignInGuestMaintenanceListener(apiName, resultApi, playerInfo, listener)
            )
        } else if (resultApi.errorCode == ResultAPI.INVALID_SESSION) {
            // 로그아웃 처리 후 에러 전달
            AuthV4Impl.isInProgressSign = false
            AuthV4Impl.signOut(SignInGuestSignOutListener(listener, resultApi))
        } else {
            AuthV4Impl.playerInfo = null
            AuthV4Impl.onSignInFinish(resultApi, playerInfo, apiName, listener)
        }
    }
}
