/*
 * Sends a version-4 purchase request to the fifth v4 API call path with the receipt, price,
 * currency, request type, request time and purchase vid on top of the common keys.
 */
package com.prilerex.hiveprotocol.iapv4

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import json.ext.addRequestKey

class Purchase : IapV4() {

    class PurchaseV4Response(coreResponse: Response) : IapV4Response(coreResponse)

    /**
     * Assigned only in onResponse; as a lateinit property, it throws if read before that call.
     */
    lateinit var response: PurchaseV4Response

    init {
        jsonBody.addRequestKey(RequestKey.KEY_hiveiap_receipt)
        jsonBody.addRequestKey(RequestKey.KEY_price)
        jsonBody.addRequestKey(RequestKey.KEY_currency)
        jsonBody.addRequestKey(RequestKey.KEY_request_type)
        jsonBody.addRequestKey(RequestKey.KEY_request_time_ms)
        jsonBody.addRequestKey(RequestKey.KEY_purchase_vid)
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.ApiV4CallHosts.apiV4CallPath5
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = PurchaseV4Response(coreResponse)
    }
}
