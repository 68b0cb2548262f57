/*
 * Sends an update to the login API host carrying the current vid and session key, a platform uid
 * and token, and an update_vid value. UpdateResponse reads the resulting vid and session key only
 * on success.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import app.hive.RequestKey
import app.endpoint.EndpointResolver
import app.net.device.Sha1SignedRequest
import util.json.addKey

class Update : Sha1SignedRequest() {

    /**
     * Assigned only by onResponse; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: UpdateResponse

    init {
        addKey(jsonData, RequestKey.KEY_vid)
        addKey(jsonData, RequestKey.KEY_sessionkey)
        addKey(jsonData, RequestKey.KEY_platform)
        addKey(jsonData, RequestKey.KEY_uid)
        addKey(jsonData, RequestKey.KEY_token)
        addKey(jsonData, RequestKey.KEY_update_vid)
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.LoginApiHosts.updatePath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = UpdateResponse(coreResponse)
    }

    class UpdateResponse(coreResponse: Response) : BlockResponse(coreResponse) {

        var vid: String = ""
        var sessionKey: String = ""

        init {
            // A failed reply keeps both fields empty; a parsing exception is logged as a warning
            // and sets errorCode to -1 with the exception text in errorMessage.
            if (isSuccess) {
                try {
                    vid = json.optString("vid")
                    sessionKey = json.optString("sessionkey")

                } catch (ex: Exception) {
                    Logger.logHiveProtocol(ex.toString(), Logger.LogType.Warning)
                    errorCode = -1
                    errorMessage = "[Exception] $ex"
                }
            }
        }
    }
}
