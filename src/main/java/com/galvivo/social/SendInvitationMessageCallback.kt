/*
 * Adapts a send-invitation result into a SendMessageListener call, passing a successful ResultAPI
 * through unchanged and replacing any failure with a fixed network error code.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.MessageWrite
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

/**
 * request invite  message callback impl
 */
class SendInvitationMessageCallback(val listener: SocialHive.SendMessageListener) :
    (ResultAPI, MessageWrite) -> Unit {

    override fun invoke(resultApi: ResultAPI, messageWrite: MessageWrite) {
        // The MessageWrite argument is not used, and a failure's own message is replaced with an
        // empty one.
        listener.onSendMessage(
            if( resultApi.isSuccess )
                resultApi
            else
                ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSendInvitationMessage, "")
        )
    }

}
