/*
 * Base for the social endpoints. Subclasses set request.url, then these builders serialize
 * jsonData as a text/plain body with an Accept: application/json header, and ProtocolRequest
 * finishes the request. Replies are wrapped in SocialApiResponse, which maps error_code to
 * errorCode; subclass init blocks run after its own init and may read or overwrite those fields.
 */
package com.prilerex.hiveprotocol.socialapi

import app.endpoint.JsonResponse
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import lib.json.addCommonFields

/**
* =================================================================================================
* SOCIAL API BASE
* =================================================================================================
*/
open class SocialApi : ProtocolRequest() {
    open class SocialApiResponse(coreResponse: Response) : JsonResponse(coreResponse) {
        /**
         * Keeps -1 when the transport failed or parsing threw, so isSuccess is true only when the
         * server sent error_code 0.
         */
        var errorCode = -1
        var errorMessage: String = ""
        override val isSuccess: Boolean
            get() = errorCode == 0
        init {
            try {
                if (coreResponse.isSuccess) {
                    // getInt throws when error_code is missing or not numeric, and the catch turns
                    // that into errorCode -1. optString returns "" when error_msg is absent.
                    errorCode = json!!.getInt("error_code")
                    errorMessage = json!!.optString("error_msg")
                }
            } catch (e: Exception) {
                Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                errorCode = -1
                errorMessage = "[Exception] $e"
            }
        }
    }

    override fun buildRequest(): Request {
        jsonData!!.addCommonFields()
        request.header!!.put("Accept", "application/json")
        request.contentType = Request.ContentType.TEXT_PLAIN
        request.body = jsonData.toString().toByteArray()
        // Here super is ProtocolRequest, not SocialApi, so common fields are added only once.
        return super.buildRequest()
    }

    /**
     * Social API子类Build Request时需要覆盖此函数
     * @param requestType 为 1 时用 public_key 加密请求体, 其他值发送明文
     */
    override fun buildRequestWithType(requestType: Int, additionalData: String): Request {
        when (requestType) {
            1 -> {
                request.header!!.put("Accept", "application/json")
                request.contentType = Request.ContentType.TEXT_PLAIN
                try {
                    // public_key is removed before serializing, so the key is not encrypted into
                    // the body. Common fields are not added in this branch.
                    val publicKeyBase64 = jsonData!!.optString("public_key")
                    jsonData!!.remove("public_key")
                    request.body = Crypto.rsaEncrypt(jsonData.toString(), publicKeyBase64).toByteArray()
                } catch (e: Exception) {
                    Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                    // Any RSA failure leaves an empty body instead of the serialized JSON.
                    request.body = ByteArray(0)
                }
            }
            2 -> {
                jsonData!!.addCommonFields()
                request.header!!.put("Accept", "application/json")
                request.contentType = Request.ContentType.TEXT_PLAIN
                request.body = jsonData.toString().toByteArray()
            }
            else -> {
                jsonData!!.addCommonFields()
                request.header!!.put("Accept", "application/json")
                request.contentType = Request.ContentType.TEXT_PLAIN
                request.body = jsonData.toString().toByteArray()
            }
        }
        // Every branch ends in ProtocolRequest.buildRequest, the same step the plain builder uses.
        return super.buildRequest()
    }

}
