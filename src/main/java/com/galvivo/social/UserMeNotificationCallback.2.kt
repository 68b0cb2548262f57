package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserMeNotification
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import kotlin.jvm.functions.Function2

internal class UserMeNotificationCallback(private val listener: SocialHive.AsyncRequestListener) :
    Function2<ResultAPI, UserMeNotification, Unit> {

    override fun invoke(resultApi: ResultAPI, userMeNotification: UserMeNotification) {
        @Suppress("NAME_SHADOWING")
        var resultApi: ResultAPI = resultApi

        val resRawString =
            when {
                resultApi.isSuccess -> userMeNotification.response.json
                else -> {
                    // On failure the response JSON is still forwarded, but the result becomes this
                    // request's network-error code with an empty message.
                    resultApi = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorUserMeNotification, "")
                    userMeNotification.response.json
                }
            }
        listener.onComplete(resultApi, resRawString)
    }
}
