/*
 * Turns a UserModify response into a ProfileListener call. Any success is reported as a new
 * SUCCESS result with an empty message, and any failure as SocialHIVEResponseFailSetMyProfile
 * keeping the server's message, with no profile passed.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserModify
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

class SetMyProfileExCallback(private val listener: SocialHive.ProfileListener): (ResultAPI, UserModify) -> Unit
{
    override fun invoke(result: ResultAPI, data: UserModify) {
        val res = if (result.isSuccess) {
            ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "")
        } else {
            ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSetMyProfile, result.message)
        }

        listener.onProfile(res, null)
    }
}
