/*
 * Resolves VIDs to UIDs and then asks HiveGraph.users for the profiles. Vids with a cached profile
 * take their uid from HiveUserCache, and the rest go in one LoginCenter.getUid call run in place
 * with execute(). The uid-to-vid map and the list of uncached vids are then handed to
 * ProfilesUsersResult.
 */
package com.galvivo.social

import androidx.collection.ArrayMap
import app.net.device.UidListRequest
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthNetwork

/**
 * VID가 매핑된 UID 가 있는지 검색합니다.
 */
internal class ProfilesVidLookup(private val vidLists: Array<out String>,
                                 private val listener: SocialHive.ProfileListener?)
    : Runnable {

    override fun run() {

        // Working copy: cached vids are removed, so it ends up holding, in request order, only the
        // vids sent to the server.
        val vidsList = ArrayList(vidLists.toList())

        // Hive Caching 에 vid 가 매핑되어 있는지 확인한다.
        val uidToVidMap = ArrayMap<String, String>()
        for (vid in vidLists) {
            val profile = HiveUserCache.getProfileByVID(vid) ?: continue

            vidsList.remove(vid)
            // The map is keyed by uid, so a second vid with the same uid replaces the first.
            uidToVidMap[profile.uid] = vid
        }

        // 매핑되지 않은 vid 가 있기에, 해당 vid 를 검색한다.
        if (!vidsList.isEmpty()) {
            val uidResponse = AuthNetwork.LoginCenter.getUid(vidsList).execute() as UidListRequest

            if (!uidResponse.response.isSuccess) {
                listener?.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.SocialHIVEResponseFailGetProfiles, uidResponse.response.message), null)
                return
            }

            // The ids are matched to vids by position, so there must be exactly one id per
            // requested vid; otherwise the request fails as an invalid parameter.
            if (vidsList.size != uidResponse.response.ids.size) {
                listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.SocialHIVEInvalidParamGetProfiles,
                        "Request vidLists has not vaild vid"), null)
                return
            }

            // UidMap
            for (idx in 0 until uidResponse.response.ids.size) {
                val cross = uidResponse.response.ids[idx]
                val vid = vidsList[idx]
                // A blank id or "0" is skipped, so that vid stays in vidsList and later becomes a
                // placeholder in ProfilesUsersResult.
                if (cross.isBlank() || cross == "0") {
                    continue
                }
                uidToVidMap[cross] = vid
            }
        }


        HiveGraph.users(uidToVidMap.keys, ProfilesUsersResult(listener, uidToVidMap, vidsList))
    }
}
