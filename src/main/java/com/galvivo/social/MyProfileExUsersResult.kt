/*
 * This is the second step of the own-profile fetch and receives the userMeEx and profile from
 * MyProfileExUserMeResult. A non-zero resultCode is reported with the error message of the earlier
 * UserMeEx response, not of this lookup. On success, matching lookup entries overwrite the
 * profile, which is then cached in HiveUserCache and delivered as a one-item list.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.ProfileGetUser
import com.prilerex.hiveprotocol.socialapi.UserMeEx
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

/**
 * Fills in the picture and user name of the own profile from the profile lookup and reports it.
 */
internal class MyProfileExUsersResult(private val listener: SocialHive.ProfileListener?,
                                      private val userMeEx: UserMeEx, private val profile: SocialHive.ProfileHive?)
    : Function3<Int, ProfileGetUser, ArrayList<SocialHive.ProfileGetUser>, Unit> {

    override fun invoke(resultCode: Int, profileGetUser: ProfileGetUser, profileGetUserList: ArrayList<SocialHive.ProfileGetUser>) {
        if (resultCode != 0) {
            listener?.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.SocialHIVEResponseFailGetProfiles, userMeEx.response.errorMessage), null)
            return
        }

        for (profileGetUser in profileGetUserList) {
            // Each returned userId is compared with the profile's uid, and if several match, the
            // last one wins. With a null profile the ?. calls skip the copy.
            if (profile?.uid.equals(profileGetUser.userId)) {
                profile?.picture = profileGetUser.profileImg
                profile?.userName = profileGetUser.profileName
            }
        }

        profile?.let {
            val profileList = arrayListOf(it)
            HiveUserCache.addProfile(it)
            listener?.onProfile(ResultAPI(), profileList)
        } ?: run {
            val result = ResultAPI(ResultAPI.Code.SocialHIVEResponseFailGetMyProfile, "")
            listener?.onProfile(result, null)
        }
    }
}
