/*
 * Sends a version-2 purchase request to the third API call path, carrying the receipt, market
 * product id and status, request type, pid, price and currency on top of the common keys.
 */
package com.prilerex.hiveprotocol.iapv2

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import json.ext.addRequestKey

class Purchase : IapV2() {

    class PurchaseResponse2(coreResponse: Response) : IapV2Response(coreResponse)

    /**
     * Set only by onResponse; because it is lateinit, reading it before a reply arrives throws.
     */
    lateinit var response: PurchaseResponse2

    init {
        jsonBody.addRequestKey(RequestKey.KEY_receipt)
        jsonBody.addRequestKey(RequestKey.KEY_market_pid)
        jsonBody.addRequestKey(RequestKey.KEY_market_purchase_status)
        jsonBody.addRequestKey(RequestKey.KEY_request_type)
        jsonBody.addRequestKey(RequestKey.KEY_server_id)
        jsonBody.addRequestKey(RequestKey.KEY_additionalinfo)
        jsonBody.addRequestKey(RequestKey.KEY_pid)
        jsonBody.addRequestKey(RequestKey.KEY_price)
        jsonBody.addRequestKey(RequestKey.KEY_currency)
    }

    override fun buildRequest(): Request {
        // Set before delegating, so the URL is in place when the shared body is built and the base
        // request is returned.
        request.url = EndpointResolver.ApiCallHosts.apiCallPath3
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = PurchaseResponse2(coreResponse)
    }
}
