/*
 * Submits a coupon as a URL-encoded request to the coupon endpoint and reads the reply as a
 * code/message result. response is lateinit and valid only after onResponse has run.
 */
package com.prilerex.hiveprotocol.userengagement

import app.endpoint.EndpointResolver
import app.urlencoded.UrlEncodedRequest
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

internal class ConsumeCoupon() : UrlEncodedRequest() {

    class CouponResponse(coreResponse: Response) : UrlEncodedRequest.CodeMessageResponse(coreResponse)

    lateinit var response: CouponResponse

    override fun buildRequest(): Request {
        // Sets the URL before super.buildRequest, so the base class builds the request with it.
        request.url = EndpointResolver.CouponHosts.couponSubmitPath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = CouponResponse(coreResponse)
    }
}
