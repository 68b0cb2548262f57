/*
 * Maps a profile-update response to ProfileListener. Success becomes a fresh SUCCESS result with
 * Code.Success and an empty message; failure becomes SocialHIVEResponseFailSetMyProfile carrying
 * the original message. The profile argument is null in both cases.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserModify
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

class SetMyProfileCallback(private val listener: SocialHive.ProfileListener): (ResultAPI, UserModify) -> Unit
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
