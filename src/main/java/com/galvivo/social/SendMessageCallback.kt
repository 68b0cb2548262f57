/*
 * Adapts a message-write response to SendMessageListener. A successful ResultAPI is forwarded as
 * is, while any failure is replaced by a SocialHIVENetworkErrorSendMessage result with an empty
 * message.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.MessageWrite
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

class SendMessageCallback(private val listener: SocialHive.SendMessageListener): (ResultAPI, MessageWrite) -> Unit {
    override fun invoke(result: ResultAPI, data: MessageWrite) {
        var resultAPI = result
        if (!result.isSuccess) {
            resultAPI = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSendMessage, "")
        }
        listener.onSendMessage(resultAPI)
    }
}
