/*
 * Reports sessions through an MD5-signed gateway request and reads session limits back from the
 * reply. The init block registers the body fields, and buildRequest points the request at its
 * gateway URL before delegating. onResponse builds a SessionLogResponse, which pulls the limits
 * out of the content's config object only when the reply reports success.
 */
package com.prilerex.hiveprotocol.activeuser

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import app.net.signing.Md5SignedRequest
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import support.extensions.addKey

class SessionLog : Md5SignedRequest() {

    class SessionLogResponse(coreResponse: Response) : Md5SignedRequest.EncryptedResponse(coreResponse) {

        /**
         * The defaults 1 and 0 stay when the reply fails, has no config object or omits a key; for
         * example, a config of {"session_max_num":5} yields 5 and 0.
         */
        var sessionMaxNum : Int = 1
        var sessionMaxTime : Int = 0

        init {
            if (isSuccess) {
                try {
                    val configObj = contentJSONObject.optJSONObject("config")
                    if (configObj != null) {
                        sessionMaxNum = configObj.optInt("session_max_num", 1)
                        sessionMaxTime = configObj.optInt("session_max_time", 0)
                    }
                }
                catch (e : Exception) {
                    Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                    // A read error becomes failure code -1, and both limits keep their defaults.
                    errorCode = -1
                    errorMessage = "[Exception] $e"
                }
            }
        }
    }

    init {
        jsonBody.addKey(RequestKey.KEY_api)
        jsonBody.addKey(RequestKey.KEY_appid)
        jsonBody.addKey(RequestKey.KEY_did)
        jsonBody.addKey(RequestKey.KEY_game_language)
        jsonBody.addKey(RequestKey.KEY_hive_country)
        jsonBody.addKey(RequestKey.KEY_server_id)
        jsonBody.addKey(RequestKey.KEY_sessions)
        jsonBody.addKey(RequestKey.KEY_timezone)
    }

    /**
     * Assigned only in onResponse, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response : SessionLogResponse

    override fun buildRequest(): Request {
        request.url = EndpointResolver.GatewayHosts.gatewayUrl6
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = SessionLogResponse(coreResponse)
    }
}
