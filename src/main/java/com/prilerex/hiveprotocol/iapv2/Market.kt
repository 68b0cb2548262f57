/*
 * Requests the version-2 market call, adding the Google-service-availability key to the common
 * keys and posting to the first API call path; onResponse stores the parsed reply in response.
 */
package com.prilerex.hiveprotocol.iapv2

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import json.ext.addRequestKey

class Market : IapV2() {

    class MarketResponse(coreResponse: Response) : IapV2Response(coreResponse)

    lateinit var response: MarketResponse

    init {
        jsonBody.addRequestKey(RequestKey.KEY_google_service_available)
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.ApiCallHosts.apiCallPath1
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = MarketResponse(coreResponse)
    }
}
