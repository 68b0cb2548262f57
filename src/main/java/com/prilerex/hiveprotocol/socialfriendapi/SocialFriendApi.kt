/*
 * Shared base for the friend API calls. Subclasses set request.url and then call buildRequest
 * here, which finalizes the JSON body and encodes it as UTF-8. SocialFriendApiResponse derives
 * success from the reply's error_code.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import app.endpoint.JsonResponse
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Request.ContentType
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import lib.util.finalizeBody

open class SocialFriendApi : ProtocolRequest() {
    override fun buildRequest(): Request {
        jsonBody.finalizeBody()
        request.header["Accept"] = "application/json"
        request.contentType = ContentType.TEXT_PLAIN
        request.body = jsonBody.toString().toByteArray(Charsets.UTF_8)
        return super.buildRequest()
    }

    open class SocialFriendApiResponse(coreResponse: Response) : JsonResponse(coreResponse) {
        var errorCode = -1
        var errorMsg = ""

        init {
            try {
                // coreResponse.isSuccess is the transport flag. getInt throws when error_code is
                // missing, and the catch turns that into -1.
                if (coreResponse.isSuccess) {
                    errorCode = contentJSONObject.getInt("error_code")
                    errorMsg = contentJSONObject.optString("error_msg")
                }
            } catch (e: Exception) {
                Logger.logHiveProtocol("$e", Logger.LogType.Warning)
                errorCode = -1
                errorMsg = "[Exception] $e"
            }
        }

        /**
         * For example, error_code 0 gives true. error_code 3, or a failed transport that leaves
         * -1, gives false.
         */
        override val isSuccess: Boolean
            get() = errorCode == 0
    }
}
