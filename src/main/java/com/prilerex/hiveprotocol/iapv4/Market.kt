/*
 * Requests the version-4 market call, adding the Google-service-availability key to the common
 * keys and posting to the first v4 API call path; onResponse stores the parsed reply in response.
 */
package com.prilerex.hiveprotocol.iapv4

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import json.ext.addRequestKey

class Market : IapV4() {

    class MarketV4Response(coreResponse: Response) : IapV4Response(coreResponse)

    lateinit var response: MarketV4Response

    init {
        jsonBody.addRequestKey(RequestKey.KEY_google_service_available)
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.ApiV4CallHosts.apiV4CallPath1
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = MarketV4Response(coreResponse)
    }
}
