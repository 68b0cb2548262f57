/*
 * Reports the current user's profile. Only when the result succeeds and a profile is present is
 * the profile cached and delivered as a one-element list. Every other case, including success
 * without a profile, yields a SocialHIVEResponseFailGetMyProfile result and null.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserMe
import com.galvivo.ResultAPI
import com.galvivo.SocialHive.ProfileHive
import com.galvivo.SocialHive.ProfileListener


class MyProfileListener(private val listener: ProfileListener) : Function3<ResultAPI, UserMe, ProfileHive?, Unit> {
    override fun invoke(result: ResultAPI, userMe: UserMe, hive: ProfileHive?) {
        if (result.isSuccess && hive != null) {
            val list = arrayListOf(hive)
            HiveUserCache.addProfile(hive)
            listener.onProfile(result, list)
        } else {
            listener.onProfile(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailGetMyProfile, ""), null)
        }
    }


}
