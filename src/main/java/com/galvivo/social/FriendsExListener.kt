/*
 * Starts the extended friends query once the friends list arrives. On success it collects each
 * profile's uid in list order and hands the uids and profiles to a FriendsExLoader on a new
 * thread, which reports to the listener later. On failure the listener gets a null list.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive.ProfileHive
import com.galvivo.SocialHive.ProfileListener


class FriendsExListener(private val listener: ProfileListener):Function2<ResultAPI, ArrayList<ProfileHive>, Unit> {
    override fun invoke(resultApi: ResultAPI, profileList: ArrayList<ProfileHive>) {
        var rlt: ResultAPI

        if (resultApi.isSuccess) {

            try {
                val uIdList = ArrayList<String>()
                for (profile in profileList) {
                    // A null uid becomes an empty string, so uIdList[i] stays aligned with
                    // profileList[i]; FriendsExLoader relies on this to assign vids by position.
                    uIdList.add(profile.uid ?: "")
                }


                val friendsExLoader = Thread(FriendsExLoader(uIdList,profileList,listener))
                friendsExLoader.start()
            } catch (t: Throwable) {
                t.printStackTrace()
                rlt = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetFriends, "")
                listener.onProfile(rlt, null)
            }
        } else {
            rlt = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, "")
            listener.onProfile(resultApi, null)
        }

    }

}
