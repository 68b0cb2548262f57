/*
 * Sends a referrer report as an MD5-signed JSON request to a gateway host and keeps the reply. The
 * constructor registers the body keys, and buildRequest sets the gateway URL before the base class
 * builds the request. onResponse then wraps the raw reply, so callers read the result from
 * response afterwards.
 */
package com.prilerex.hiveprotocol.activeuser

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import app.net.signing.Md5SignedRequest
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import support.extensions.addKey

class Referrer : Md5SignedRequest() {
    /**
     * Stays null until onResponse runs, so callers must check it before use.
     */
    var response: ReferrerResponse? = null

    init {
        jsonBody.addKey(RequestKey.KEY_api)
        jsonBody.addKey(RequestKey.KEY_appid)
        jsonBody.addKey(RequestKey.KEY_appversion)
        jsonBody.addKey(RequestKey.KEY_game_language)
        jsonBody.addKey(RequestKey.KEY_hive_country)
        jsonBody.addKey(RequestKey.KEY_referrer)
        jsonBody.addKey(RequestKey.KEY_server_id)
        jsonBody.addKey(RequestKey.KEY_timezone)
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.GatewayHosts.gatewayUrl5
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = ReferrerResponse(coreResponse)
    }

    class ReferrerResponse(coreResponse: Response) : Md5SignedRequest.EncryptedResponse(coreResponse)
}
