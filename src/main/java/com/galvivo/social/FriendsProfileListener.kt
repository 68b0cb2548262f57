/*
 * Completes the basic friends query once the vids arrive. It copies each vid onto the profile at
 * the same index, caches the profiles in HiveUserCache and reports them with the friends-list
 * result it was built with. A processing error reports the profiles with an INVALID_PARAM result,
 * and a failed vid lookup reports a null list.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.logincenter.GetVid
import com.galvivo.ResultAPI
import com.galvivo.SocialHive.ProfileHive
import com.galvivo.SocialHive.ProfileListener


class FriendsProfileListener(private val uidList: ArrayList<String>, private val profileList: ArrayList<ProfileHive>, private val listener: ProfileListener, private val resultApi:ResultAPI):  Function1<GetVid, Unit> {
    override fun invoke(vid: GetVid) {
        var rlt = resultApi
        var list: ArrayList<ProfileHive>? = profileList

        if (vid.response.isSuccess) {
            try {
                // When the counts differ, no vids are assigned, yet the profiles are still cached
                // and reported; for example, 3 uids and 2 vids leave every vid as it was.
                if (uidList.size == vid.response.vids.size) {
                    for (i in vid.response.vids.indices) {
                        profileList[i].vid = vid.response.vids[i]
                    }
                }



                HiveUserCache.addProfiles(profileList)


                // Because this call sits inside the try, an Exception thrown by the listener leads
                // to a second onProfile call from the catch block.
                listener.onProfile(rlt, profileList)
            } catch (e: Exception) {
                e.printStackTrace()
                rlt = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFailGetFriends, "")
                list = profileList
                listener.onProfile(rlt, list)
            }
        } else {
            rlt = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, "")
            list = null
            listener.onProfile(rlt, list)
        }


    }

}
