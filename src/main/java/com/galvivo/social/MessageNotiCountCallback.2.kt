package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.MessageNotiCount
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import kotlin.jvm.functions.Function3

internal class MessageNotiCountCallback(private val listener: SocialHive.AsyncRequestListener) :
    Function3<ResultAPI, MessageNotiCount, SocialHive.SocialBadge, Unit> {

    /**
     * Only the count response is forwarded to the listener. On failure the result becomes the
     * noti-count error code with an empty message.
     */
    override fun invoke(resultApi: ResultAPI, messageNotiCount: MessageNotiCount, badge: SocialHive.SocialBadge) {
        @Suppress("NAME_SHADOWING")
        var resultApi: ResultAPI = resultApi

        val resRawString =
            when {
                resultApi.isSuccess -> messageNotiCount.response.json
                else -> {
                    resultApi = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorMessageNotiCount, "")
                    messageNotiCount.response.json
                }
            }
        listener.onComplete(resultApi, resRawString)
    }
}
