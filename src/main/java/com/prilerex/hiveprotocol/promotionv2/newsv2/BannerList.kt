/*
 * Fetches the banner list as a ProtocolRequest: buildRequest sets the path and serializes jsonData
 * as a UTF-8 body before delegating, and onResponse parses the reply into BannerListResponse,
 * whose success depends only on the body's result_code.
 */
package com.prilerex.hiveprotocol.promotionv2.newsv2

import app.endpoint.EndpointResolver
import app.endpoint.JsonResponse
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest

class BannerList : ProtocolRequest() {

    class BannerListResponse(coreResponse: Response) : JsonResponse(coreResponse) {
        var resultCode = -1

        /**
         * True only for result_code 200; resultCode stays -1, and so this is false, when the
         * transport failed or parsing threw.
         */
        override val isSuccess: Boolean
            get() = resultCode == 200

        init {

            try {
                if (coreResponse.isSuccess) {
                    // getJSONArray and getInt throw when banner or count is missing or mistyped,
                    // and both are read before result_code, so such a body leaves resultCode at -1
                    // even if result_code is 200.
                    val banner = json.getJSONArray("banner")
                    val count = json.getInt("count")
                    resultCode = json.getInt("result_code")
                    val resultMessage = json.optString("result_message")
                }
            } catch (e: Exception) {
                Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                resultCode = -1
                val message = "[Exception] $e"
            }
        }
    }

    lateinit var response: BannerListResponse

    override fun buildRequest(): Request {
        request.url = EndpointResolver.PromotionHosts.bannerListPath
        request.body = jsonData.toString().toByteArray(Charsets.UTF_8)

        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = BannerListResponse(coreResponse)
    }
}
