/*
 * Builds JSON bodies for the version-2 in-app purchase calls and parses their replies. A subclass
 * registers extra request keys in its own init block, which runs after this class's. Its
 * buildRequest sets the target URL and then delegates here. This class fills the body from every
 * registered key, serializes it as UTF-8 and returns the base request. IapV2Response turns the
 * reply's numeric result field into success or failure.
 */
package com.prilerex.hiveprotocol.iapv2

import app.endpoint.JsonResponse
import app.hive.RequestKey
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import json.ext.addRequestKey
import json.ext.applyRequestKeys

open class IapV2 : ProtocolRequest() {

    // Keys whose values are written into the body when the request is built
    init {
        jsonBody.addRequestKey(RequestKey.KEY_api)
        jsonBody.addRequestKey(RequestKey.KEY_market_id)
        jsonBody.addRequestKey(RequestKey.KEY_appid)
        jsonBody.addRequestKey(RequestKey.KEY_appversion)
        jsonBody.addRequestKey(RequestKey.KEY_did)
        jsonBody.addRequestKey(RequestKey.KEY_country)
        jsonBody.addRequestKey(RequestKey.KEY_language)
        jsonBody.addRequestKey(RequestKey.KEY_game_language)
        jsonBody.addRequestKey(RequestKey.KEY_vid)
        jsonBody.addRequestKey(RequestKey.KEY_uid)
        jsonBody.addRequestKey(RequestKey.KEY_vid_sessionkey)
        jsonBody.addRequestKey(RequestKey.KEY_uid_sessionkey)
        jsonBody.addRequestKey(RequestKey.KEY_server_id)
        jsonBody.addRequestKey(RequestKey.KEY_device_model)
        jsonBody.addRequestKey(RequestKey.KEY_os_version)
        jsonBody.addRequestKey(RequestKey.KEY_os_api_level)
        jsonBody.addRequestKey(RequestKey.KEY_vid_type)
        jsonBody.addRequestKey(RequestKey.KEY_api_ver)
    }

    override fun buildRequest(): Request {
        // Runs before serialization so that the written body holds the values of every key
        // registered by this class and its subclass.
        jsonBody.applyRequestKeys()

        request.body = jsonBody.toString().toByteArray(Charsets.UTF_8)

        return super.buildRequest()
    }

    open class IapV2Response(coreResponse: Response) : JsonResponse(coreResponse) {
        /**
         * Stays -1 when the transport call failed or parsing threw, so isSuccess is false in both
         * cases; for example, a reply with result 0 gives true and result -3 gives false.
         */
        var resultCode: Int = -1
        var resultMessage: String? = null

        init {
            try {
                if (coreResponse.isSuccess) {
                    resultCode = contentJSONObject.getInt("result")
                    resultMessage = contentJSONObject.optString("result_msg")
                }
            } catch (e: Exception) {
                Logger.logHiveProtocol(e.toString(), Logger.LogType.Verbose)
                resultCode = -1
                resultMessage = "[Exception] $e"
            }
        }

        override val isSuccess: Boolean
            get() = resultCode >= 0
    }

}
