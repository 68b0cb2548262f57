/*
 * Sends a version-2 purchase-check request with pid, price and currency to the fourth API call
 * path, and stores the parsed reply in response when onResponse is called.
 */
package com.prilerex.hiveprotocol.iapv2

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import json.ext.addRequestKey

class PurchaseCheck : IapV2() {

    class PurchaseCheckResponse(coreResponse: Response) : IapV2Response(coreResponse)

    /**
     * Unset until onResponse runs; reading it earlier throws.
     */
    lateinit var response: PurchaseCheckResponse

    init {
        jsonBody.addRequestKey(RequestKey.KEY_pid)
        jsonBody.addRequestKey(RequestKey.KEY_price)
        jsonBody.addRequestKey(RequestKey.KEY_currency)
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.ApiCallHosts.apiCallPath4
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = PurchaseCheckResponse(coreResponse)
    }
}
