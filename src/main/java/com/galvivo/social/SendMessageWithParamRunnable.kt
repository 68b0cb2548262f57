/*
 * Resolves recipients and sends a message whose response JSON goes back to a
 * SendMessageListenerEx. A non-blank vid is resolved entirely by the login center; otherwise the
 * uid string is split and reused. Both lists are stored in Property before HiveGraph.messageWrite
 * runs with a SendMessageWithParamCallback.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthNetwork
import com.galvivo.base.Property

class SendMessageWithParamRunnable(private val messageContent: SocialHive.MessageContent, private val listener: SocialHive.SendMessageListenerEx): Runnable
{
    override fun run() {

        var targetUidList: MutableList<String> = mutableListOf()

        // A non-blank vid wins even when uid is also set, and the given uid is then overwritten by
        // the resolved list.
        if (messageContent.vid.isBlank() == false){
            val vidList = ArrayList(messageContent.vid.split(","))
            val response = AuthNetwork.LoginCenter.getUid(vidList).execute()

            if (!response.response.isSuccess)
            {
                ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSendMessage, "").let {
                    listener.onSendMessage(it, null)
                    return
                }
            }

            // The server list is used only if its size equals the vid count. Otherwise
            // targetUidList stays empty and the send is rejected as an invalid parameter.
            if (vidList.size == response.response.uidList.size)
            {
                targetUidList.addAll(response.response.uidList)
            }
        }
        else if (messageContent.uid.isBlank() == false){
            // Example: uid "u1,u2" becomes [u1, u2] and is joined back into the same string below.
            messageContent.uid.split(",").toMutableList().let {
               targetUidList.addAll(it)
            }
        }

        try {
            messageContent.uid = targetUidList.joinToString(",")
        }
        catch (ex:Exception){
            ex.printStackTrace()

            ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSendMessage, "invalid uid list").let {
                listener.onSendMessage(it, null)
                return
            }
        }

        // Both lists are saved under SocialKeys before the blank check, so they are stored even
        // when the send is rejected.
        Property.INSTANCE.setValue(SocialKeys.SOCIAL_MESSAGE_WRITE_UID_LIST, messageContent.uid)
        Property.INSTANCE.setValue(SocialKeys.SOCIAL_MESSAGE_WRITE_VID_LIST, messageContent.vid)

        if (messageContent.uid.isBlank()) {
            listener.onSendMessage(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamSendMessage, "uid can not found in cache or at server. you may correct value"), null)
        }
        else {
            HiveGraph.messageWrite(messageContent, false,  SendMessageWithParamCallback(listener))
        }
    }
}
