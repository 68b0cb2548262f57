/*
 * Converts a MessageNotiCount into a SocialBadge holding its messagesCount plus a ResultAPI, and
 * RequestMessageNotiCountCallback then reports that result to an AsyncRequestListener as raw JSON.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.MessageNotiCount
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class MessageNotiCountCallback(
    private val callback: ((ResultAPI, MessageNotiCount, SocialHive.SocialBadge) -> Unit)
) : Function1<MessageNotiCount, Unit> {

    override fun invoke(it: MessageNotiCount) {
        val ret = SocialHive.SocialBadge()
        // The count is copied whatever the result, so a failed response still sets messageCount
        // from its response.
        ret.messageCount = it.response.messagesCount
        callback(HiveGraph.toResultAPI(it.response), it, ret)
    }
}

internal class RequestMessageNotiCountCallback(private val listener: SocialHive.AsyncRequestListener) :
    Function3<ResultAPI, MessageNotiCount, SocialHive.SocialBadge, Unit> {

    override fun invoke(resultApi: ResultAPI, messageNotiCount: MessageNotiCount, badge: SocialHive.SocialBadge) {
        @Suppress("NAME_SHADOWING")
        var resultApi: ResultAPI = resultApi

        val resRawString =
            when {
                resultApi.isSuccess -> messageNotiCount.response.json
                else -> {
                    // A failed call is reported with a fixed message-count network error and an
                    // empty message; the badge argument is never forwarded to the listener.
                    resultApi = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorMessageNotiCount, "")
                    messageNotiCount.response.json
                }
            }
        listener.onComplete(resultApi, resRawString)
    }
}
