/*
 * Requests FriendApiHosts.notiCountPath and reads one counter from the reply.
 * MessageNotiCountResponse takes data.messages_count after the base response has parsed
 * error_code.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import app.endpoint.EndpointResolver.FriendApiHosts
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

class MessageNotiCount : SocialFriendApi() {
    override fun buildRequest(): Request {
        request.url = FriendApiHosts.notiCountPath
        return super.buildRequest()
    }

    lateinit var response: MessageNotiCountResponse

    override fun onResponse(coreResponse: Response) {
        response = MessageNotiCountResponse(coreResponse)
    }

    class MessageNotiCountResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        /**
         * Stays 0 unless the reply carries error_code 0.
         */
        var messagesCount = 0

        init {
            // Here isSuccess is the error_code check from SocialFriendApiResponse, whose init has
            // already run.
            if (isSuccess) {
                try {
                    val dataObject = contentJSONObject.optJSONObject("data")
                    // A missing data object and a missing messages_count both give 0. For example,
                    // {"error_code":0,"data":{"messages_count":5}} yields 5.
                    messagesCount = if (dataObject == null) 0 else dataObject.optInt("messages_count")
                } catch (ex: Exception) {
                    Logger.logHiveProtocol("$ex", Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $ex"
                }
            }
        }
    }
}
