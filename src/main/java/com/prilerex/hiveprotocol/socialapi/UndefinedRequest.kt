/*
 * Generic social request. The typed builder sends to any path under the user root; the plain
 * builder falls back to the device-registered path. Either way, headers and body come from
 * SocialApi, and the reply exposes only the base error fields.
 */
package com.prilerex.hiveprotocol.socialapi

import app.endpoint.EndpointResolver
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

/**
* =================================================================================================
* UNDEFINED API REQUEST
* =================================================================================================
*/
class UndefinedRequest : SocialApi() {
    lateinit var response: UndefinedRequestResponse
    class UndefinedRequestResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.UserHosts.deviceRegisteredPath //给默认的一个地址
        return super.buildRequest()
    }

    /**
     * Social API子类Build Request时需要覆盖此函数
     * @param requestType 请求类型, 见 SocialApi.buildRequestWithType
     * @param additionalData url_path
     */
    override fun buildRequestWithType(requestType: Int, additionalData: String): Request {
        // additionalData is appended to rootPath with no separator added, e.g. "/x/y" is joined
        // directly onto whatever rootPath ends with. requestType then picks a plain or an
        // RSA-encrypted body in the base builder.
        request.url = EndpointResolver.UserHosts.rootPath + additionalData
        return super.buildRequestWithType(requestType, additionalData)
    }

    override fun onResponse(coreResponse: Response) {
        response = UndefinedRequestResponse(coreResponse)
    }
}
