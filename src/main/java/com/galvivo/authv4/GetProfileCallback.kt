/*
 * Applies a getProfile result to the signed-in player's name and image, saves the updated info,
 * then posts the result and list to the caller on the main looper whether or not anything matched.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import java.util.ArrayList

/**
 * getProfile API 콜백
 */
internal class GetProfileCallback(
    private val localPlayerInfo: AuthV4.PlayerInfo,
    private val apiName: String,
    private val listener: AuthV4.AuthV4GetProfileListener
) : Function2<ResultAPI, ArrayList<AuthV4.ProfileInfo>?, Unit> {
    override fun invoke(resultApi: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) {
        // temp playerInfo 갱신
        if (resultApi.isSuccess && profileInfoList != null) {
            // Only the first profile whose playerId matches the local player is used; the break
            // skips the rest.
            for (profileInfo: AuthV4.ProfileInfo in profileInfoList) {
                if (localPlayerInfo.playerId == profileInfo.playerId) {
                    localPlayerInfo.playerName = profileInfo.playerName
                    localPlayerInfo.playerImageUrl = profileInfo.playerImageUrl

                    val serialized = localPlayerInfo.serialize()
                    // If serialize returns null, the name and image are still set on the local
                    // object, but nothing is saved and AuthV4Impl.playerInfo is not replaced.
                    if (serialized != null) {
                        // 갱신된 playerInfo 저장
                        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, serialized)
                        Property.INSTANCE.writeProperties()
                        AuthV4Impl.playerInfo = localPlayerInfo
                    }
                    break
                }
            }
        }

        // playerName 갱신에 실패하더라도 resultApi 를 그대로 callback 으로 보낸다
        AuthV4Impl.mainLooperHandler.post(GetProfileListRunnable(apiName, resultApi, listener, profileInfoList))
    }
}
