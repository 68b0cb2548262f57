/*
 * Requests dashboard navigation data: buildRequest adds common fields to jsonData and sends it as
 * a UTF-8 body, and NavigationResponse keeps the reply's errors array and result object.
 */
package com.prilerex.hiveprotocol.promotionv2.newsv2

import app.endpoint.EndpointResolver
import app.endpoint.JsonResponse
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import org.json.JSONArray
import org.json.JSONObject
import util.json.addCommonFields

class Navigation : ProtocolRequest() {

    class NavigationResponse(coreResponse: Response) : JsonResponse(coreResponse) {
        var result3: JSONObject? = null
        var errors: JSONArray? = null

        /**
         * Success needs an errors array that is present and empty; {"errors":[]} gives true, while
         * a missing errors key leaves null and gives false.
         */
        override val isSuccess: Boolean
            get() = errors?.length()?.equals(0) ?: false

        init {
            val errors = json.optJSONArray("errors")
            if (errors != null) {
                this.errors = errors
            }

            val result = json.optJSONObject("result")
            if (result != null) {
                result3 = result
            }
        }
    }

    lateinit var response: NavigationResponse

    override fun buildRequest(): Request {
        // Called at build time, before the body is serialized, so whatever it puts in jsonData is
        // sent.
        jsonData.addCommonFields()
        request.url = EndpointResolver.PromotionHosts.dashboardNavPath
        request.body = jsonData.toString().toByteArray(Charsets.UTF_8)

        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = NavigationResponse(coreResponse)
    }
}
