/*
 * Sends account, device, market and locale keys as a plain JSON-body request to the API call path
 * and wraps the reply as a yes/no response. Body keys are registered at construction, and
 * buildRequest sets the URL before delegating to the base class. onResponse stores the wrapped
 * reply for the caller.
 */
package com.prilerex.hiveprotocol.adultconfirm

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import app.protocol.JsonBodyRequest
import support.extensions.addKey

class AdultCheck : JsonBodyRequest() {
    class AdultCheckResponse(coreResponse : com.prilerex.hivecore.Response) : JsonBodyRequest.YesNoResponse(coreResponse)

    init {
        jsonBody.addKey(RequestKey.KEY_api)
        jsonBody.addKey(RequestKey.KEY_appid)
        jsonBody.addKey(RequestKey.KEY_appversion)
        jsonBody.addKey(RequestKey.KEY_country)
        jsonBody.addKey(RequestKey.KEY_did)
        jsonBody.addKey(RequestKey.KEY_game_language)
        jsonBody.addKey(RequestKey.KEY_language)
        jsonBody.addKey(RequestKey.KEY_market_id)
        jsonBody.addKey(RequestKey.KEY_uid)
        jsonBody.addKey(RequestKey.KEY_uid_sessionkey)
        jsonBody.addKey(RequestKey.KEY_vid)
        jsonBody.addKey(RequestKey.KEY_vid_sessionkey)
        jsonBody.addKey(RequestKey.KEY_world)
    }

    /**
     * Holds the YesNoResponse wrapper built in onResponse and stays unset until then.
     */
    lateinit var response: AdultCheckResponse

    override fun buildRequest(): com.prilerex.hivecore.Request {
        request.url = EndpointResolver.ApiCallRootHosts.apiCallPath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: com.prilerex.hivecore.Response) {
        response = AdultCheckResponse(coreResponse)
    }
}
