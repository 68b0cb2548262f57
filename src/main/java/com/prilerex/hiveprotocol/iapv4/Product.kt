/*
 * Requests version-4 product data for a market product list from the fourth v4 API call path; the
 * reply, parsed by IapV4Response so that success follows its result code, is stored in response.
 */
package com.prilerex.hiveprotocol.iapv4

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import json.ext.addRequestKey

class Product : IapV4() {

    class ProductV4Response(coreResponse: Response) : IapV4Response(coreResponse)

    lateinit var response: ProductV4Response

    init {
        jsonBody.addRequestKey(RequestKey.KEY_market_product_list)
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.ApiV4CallHosts.apiV4CallPath4
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = ProductV4Response(coreResponse)
    }
}
