/*
 * First step of fetching the own profile. A failed UserMeEx call is reported as a profile failure
 * with the server's error message. Otherwise the profile's uid is sent to
 * HiveGraph.profileGetUserEx, and MyProfileExUsersResult merges that answer into the same profile.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserMeEx
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class MyProfileExUserMeResult(private val listener: SocialHive.ProfileListener?)
    : Function3<ResultAPI, UserMeEx, SocialHive.ProfileHive?, Unit> {

    override fun invoke(resultApi: ResultAPI, userMeEx: UserMeEx, profile: SocialHive.ProfileHive?) {
        if (resultApi.isFailure) {
            listener?.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.SocialHIVEResponseFailGetProfiles, userMeEx.response.errorMessage), null)
            return
        }

        val uidList = ArrayList<String>()
        // A null profile still sends one entry, an empty string, so the lookup runs and
        // MyProfileExUsersResult reports the null case.
        uidList.add(profile?.uid ?: "")

        HiveGraph.profileGetUserEx(uidList, MyProfileExUsersResult(listener, userMeEx, profile))
    }
}
