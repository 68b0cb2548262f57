/*
 * Starts the basic friends query once the friends list arrives. On success it gathers each
 * profile's uid in list order and requests the matching vids asynchronously.
 * FriendsProfileListener then fills in the vids and reports to the listener. On failure the
 * listener gets a null list.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive.ProfileHive
import com.galvivo.SocialHive.ProfileListener
import com.galvivo.auth.AuthNetwork


class FriendsListener(private val listener: ProfileListener):Function2<ResultAPI, ArrayList<ProfileHive>, Unit> {
    override fun invoke(resultApi: ResultAPI, profileList: ArrayList<ProfileHive>) {
        var rlt: ResultAPI
        if (resultApi.isSuccess) {
            try {
                val uIdList = ArrayList<String>()
                for (profile in profileList) {
                    // A null uid becomes an empty string so that positions stay aligned with
                    // profileList when vids are assigned by index.
                    uIdList.add(profile.uid ?: "")
                }

                // The original resultApi travels with the request, so a successful vid lookup
                // reports the friends-list result unchanged.
                AuthNetwork.LoginCenter.getVid(uIdList).requestAsyncDefault(FriendsProfileListener(uIdList, profileList,listener,resultApi))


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
