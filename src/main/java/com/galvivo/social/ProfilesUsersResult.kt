/*
 * Final step of a profile lookup by VID, fed by ProfilesVidLookup with a uid-to-vid map and the
 * vids that were not cached. Returned profiles get their vid back from the map and are cached.
 * They are then delivered together with placeholder entries for vids that got no profile.
 */
package com.galvivo.social

import androidx.collection.ArrayMap
import com.prilerex.hiveprotocol.socialapi.Users
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class ProfilesUsersResult(
    private val listener: SocialHive.ProfileListener?,
    private val uidToVidMap: ArrayMap<String, String>,
    private val vidList: ArrayList<String>)
    : Function3<ResultAPI, Users, ArrayList<SocialHive.ProfileHive>, Unit> {

    override fun invoke(resultApi: ResultAPI, users: Users, profileList: ArrayList<SocialHive.ProfileHive>) {

        if (resultApi.isFailure) {
            listener?.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.SocialHIVEResponseFailGetProfiles, users.response.errorMessage), null)
            return
        }

        // Every uid in the map must come back as one profile; a count mismatch fails the whole
        // request instead of returning part of it.
        if (profileList.size != uidToVidMap.size) {
            listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.SocialHIVEResponseFailGetProfiles,
                    "Response profile does not match vid count"), null)
            return
        }

        val getProfileMap = ArrayList<SocialHive.ProfileHive>()
        for (profile in profileList) {
            profile.vid = uidToVidMap[profile.uid]
            getProfileMap.add(profile)
            // vidList is the list ProfilesVidLookup built and is changed in place; after this loop
            // it holds only vids with no returned profile.
            vidList.remove(profile.vid)
        }
        // 캐쉬
        HiveUserCache.addProfiles(getProfileMap)

        // 프로파일 검색된 후 남아 있는 데이터는 invalid 하기에 vid 만 있는 데이터를 넣눈다.
        if (!vidList.isEmpty()) {
            // Placeholders carry only the vid with a null uid and are not cached. For example, if
            // vids a and b were sent and b got no uid, the list holds a's profile followed by a
            // placeholder for b.
            for (request in vidList) {
                val profileHive = SocialHive.ProfileHive()
                profileHive.vid = request
                profileHive.uid = null
                getProfileMap.add(profileHive)
            }
        }

        listener?.onProfile(ResultAPI(), getProfileMap)
    }
}
