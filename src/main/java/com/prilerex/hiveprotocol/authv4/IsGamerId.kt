/*
 * Asks the auth server about a player's gamer ID for a given IDP account and country, and returns
 * a signature and a URL. The keys registered in init are sent, and buildRequest targets the
 * gamer-ID path. onResponse stores the parsed IsGamerIdResponse, and this must happen before
 * response is read, since it is lateinit.
 */
package com.prilerex.hiveprotocol.authv4

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import lib.util.addRequestKey

class IsGamerId : AuthV4() {

    /**
     * Response
     * @property coreResponse: Response
     */
    class IsGamerIdResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * @property signature: String
         */
        var signature: String = ""
        /**
         * @property url: String
         */
        var url: String = ""

        init {
            if (isSuccess) {
                try {
                    val data = json.optJSONObject("data")
                    // With no data object, both fields stay empty. A data object that lacks a key
                    // also gives an empty string from optString.
                    data?.let {
                        signature = it.optString("signature")
                        url = it.optString("url")
                    }
                } catch (e: Exception) {
                    Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                    // Any exception while reading the body is reported as result code -1, with the
                    // exception text as the message.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    /**
     * @property response: IsGamerIdResponse
     */
    lateinit var response: IsGamerIdResponse

    init {
        with(requestKeys) {
            addRequestKey(RequestKey.KEY_appid)
            addRequestKey(RequestKey.KEY_idp_id)
            addRequestKey(RequestKey.KEY_idp_user_id)
            addRequestKey(RequestKey.KEY_hive_country)
        }
    }

    /**
     * @return Request
     */
    override fun buildRequest(): Request {
        request.url = EndpointResolver.AuthHosts.playerGamerIdPath
        return super.buildRequest()
    }

    /**
     * @param coreResponse: Response
     * @return Unit
     */
    override fun onResponse(coreResponse: Response) {
        response = IsGamerIdResponse(coreResponse)
    }

}
