/*
 * Posts to FriendApiHosts.messageWritePath. The constructor passes six keys to jsonBody.addKey,
 * and SocialFriendApi finalizes and serializes the body at build time. MessageWriteResponse then
 * reads uid, fbid, push_result and invite_result from a successful reply.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import app.endpoint.EndpointResolver.FriendApiHosts
import app.hive.RequestKey
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import lib.util.addKey

class MessageWrite : SocialFriendApi() {
    /**
     * These keys reach addKey before finalizeBody runs in SocialFriendApi.buildRequest, so
     * construction must precede the build.
     */
    init {
        jsonBody.addKey(RequestKey.KEY_uid)
        jsonBody.addKey(RequestKey.KEY_text)
        jsonBody.addKey(RequestKey.KEY_picture)
        jsonBody.addKey(RequestKey.KEY_thumbnail)
        jsonBody.addKey(RequestKey.KEY_push)
        jsonBody.addKey(RequestKey.KEY_invite)
    }

    override fun buildRequest(): Request {
        request.url = FriendApiHosts.messageWritePath
        return super.buildRequest()
    }

    lateinit var response: MessageWriteResponse

    override fun onResponse(coreResponse: Response) {
        response = MessageWriteResponse(coreResponse)
    }

    class MessageWriteResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        init {
            if (isSuccess) {
                try {
                    // Absent keys do not throw here, because the opt readers fall back to their
                    // defaults.
                    val uid = contentJSONObject.optString("uid")
                    val fbid = contentJSONObject.optString("fbid")
                    val pushResult = contentJSONObject.optBoolean("push_result")
                    val inviteResult = contentJSONObject.optBoolean("invite_result")
                } catch (e: Exception) {
                    // Setting errorCode to -1 makes the overridden isSuccess return false.
                    Logger.logHiveProtocol("$e", Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
