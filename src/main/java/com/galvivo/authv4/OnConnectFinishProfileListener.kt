/*
 * Completes an account connect once the player's profile has been fetched. When the fetch succeeds
 * and the first returned profile has the local player's id, that profile's name and image URL are
 * copied onto the local player. The local player is then saved serialized and set as
 * AuthV4Impl.playerInfo.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property

internal class OnConnectFinishProfileListener(
        private val localPlayerInfo: AuthV4.PlayerInfo,
        private val apiName: String,
        private val listener: AuthV4.AuthV4ConnectListener?,
        private val conflictPlayer: AuthV4.PlayerInfo?
) : AuthV4.AuthV4GetProfileListener {

    override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) {
        if (result.isSuccess && profileInfoList != null) {
            val serverProfileInfo = profileInfoList[0]
            if (localPlayerInfo.playerId == serverProfileInfo.playerId) {
                localPlayerInfo.playerName = serverProfileInfo.playerName
                localPlayerInfo.playerImageUrl = serverProfileInfo.playerImageUrl

                val playerInfoStr = localPlayerInfo.serialize()
                Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, playerInfoStr)
                Property.INSTANCE.writeProperties()

                AuthV4Impl.playerInfo = localPlayerInfo
            }
        }

        // Posted to the main looper even after a failed fetch or an id mismatch, so the connect
        // listener is still answered, using the fetch's result.
        AuthV4Impl.mainLooperHandler.post(OnConnectFinishProfileRunnable(apiName, result, listener, conflictPlayer))
    }

}
