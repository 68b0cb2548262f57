/*
 * Forwards a message-write result to SendMessageListenerEx. On success the listener gets the
 * original result and the response JSON; on failure it gets a SocialHIVENetworkErrorSendMessage
 * result and null data.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.MessageWrite
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

class SendMessageWithParamCallback(private val listener: SocialHive.SendMessageListenerEx): (ResultAPI, MessageWrite) -> Unit {
    override fun invoke(result: ResultAPI, data: MessageWrite) {

        if (result.isSuccess) {
            listener.onSendMessage(result, data.response.json)
        } else {
            ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSendMessage, "").let {
                listener.onSendMessage(it, null)
            }
        }
    }
}
