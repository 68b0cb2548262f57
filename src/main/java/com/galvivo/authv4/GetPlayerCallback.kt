/*
 * Builds ProfileInfo entries from a finished GetPlayer response and passes them, with a ResultAPI
 * converted from the same response, to the caller's callback.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.profileapi.GetPlayer
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class GetPlayerCallback(private val callback: ((ResultAPI, ArrayList<AuthV4.ProfileInfo>?) -> Unit)) : Function1<GetPlayer, Unit> {
    override fun invoke(request: GetPlayer) {
        // Stays null when the response failed. On success the callback gets a list, which is empty
        // if the data list is null.
        var profileInfoList: ArrayList<AuthV4.ProfileInfo>? = null
        if (request.response.isSuccess) {
            profileInfoList = ArrayList<AuthV4.ProfileInfo>()
            request.response.data?.run {
                for (index in (0 until this.length())) {
                    val profileInfo = AuthV4.ProfileInfo()
                    try {
                        val profile = this.getJSONObject(index)
                        // getLong throws when player_id is missing or not numeric, which skips
                        // only this entry; the optString fields never cause a skip.
                        profileInfo.playerId = profile.getLong("player_id")
                        profileInfo.playerName = profile.optString("profile_name")
                        profileInfo.playerImageUrl = profile.optString("profile_img")
                        profileInfoList.add(profileInfo)
                    } catch (ex: Exception) {
                        // The warning logs the whole data array, not only the entry that failed.
                        LoggerImpl.w("invaild profile info. : ${this}")
                    }
                }
            }
        }
        // The result comes from the response alone, so it still reports success when some entries
        // were skipped, and the list may then be shorter than the array.
        callback.invoke(AuthV4Network.toResultAPI(request.response), profileInfoList)
    }
}
