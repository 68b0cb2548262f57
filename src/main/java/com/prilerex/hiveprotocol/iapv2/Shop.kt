/*
 * Requests the version-2 shop data for a location code and market product list from the second API
 * call path; the parsed reply, whose isSuccess follows the result code, is kept in response.
 */
package com.prilerex.hiveprotocol.iapv2

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import json.ext.addRequestKey

class Shop : IapV2() {

    class ShopResponse(coreResponse: Response) : IapV2Response(coreResponse)

    lateinit var response: ShopResponse

    init {
        jsonBody.addRequestKey(RequestKey.KEY_location_code)
        jsonBody.addRequestKey(RequestKey.KEY_market_product_list)
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.ApiCallHosts.apiCallPath2
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = ShopResponse(coreResponse)
    }
}
