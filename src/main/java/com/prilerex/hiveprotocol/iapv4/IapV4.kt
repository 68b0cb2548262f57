/*
 * Builds JSON bodies for the version-4 in-app purchase calls and parses their replies, in the same
 * way as the version-2 base but with hive country and SDK version among the common keys. A
 * subclass's init adds its own keys after this class's init has run. Its buildRequest sets the URL
 * before delegating here, where the key values are applied, the body is written as UTF-8 bytes and
 * the base request is built. IapV4Response derives success from the reply's result code alone.
 */
package com.prilerex.hiveprotocol.iapv4

import app.endpoint.JsonResponse
import app.hive.RequestKey
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import json.ext.addRequestKey
import json.ext.applyRequestKeys

open class IapV4 : ProtocolRequest() {
    // Keys whose values are written into the body when the request is built
    init {
        jsonBody.addRequestKey(RequestKey.KEY_api)
        jsonBody.addRequestKey(RequestKey.KEY_market_id)
        jsonBody.addRequestKey(RequestKey.KEY_appid)
        jsonBody.addRequestKey(RequestKey.KEY_appversion)
        jsonBody.addRequestKey(RequestKey.KEY_did)
        jsonBody.addRequestKey(RequestKey.KEY_hive_country)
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
        jsonBody.addRequestKey(RequestKey.KEY_sdk_version)
        jsonBody.addRequestKey(RequestKey.KEY_vid_type)
        jsonBody.addRequestKey(RequestKey.KEY_api_ver)
    }

    override fun buildRequest(): Request {
        // Must come before the toString on the next line so that the serialized body contains the
        // applied values.
        jsonBody.applyRequestKeys()

        request.body = jsonBody.toString().toByteArray(Charsets.UTF_8)

        return super.buildRequest()
    }

    open class IapV4Response(coreResponse: Response) : JsonResponse(coreResponse) {
        var resultCode: Int = -1
        /**
         * Empty rather than null, so callers can read it without a null check; after a parse
         * failure it holds the exception text prefixed with [Exception].
         */
        var resultMessage: String = ""

        init {
            val ll = Logger.LogType.Warning
            try {
                if (coreResponse.isSuccess) {
                    resultCode = contentJSONObject.getInt("result")
                    resultMessage = contentJSONObject.optString("result_msg")

                    // The popup data is only read; its values are not kept
                    try {
                        // The surrounding try keeps a malformed notice block from reaching the
                        // outer catch, so the resultCode and resultMessage already read survive
                        // such a failure and are only logged.
                        val jsonPopupData = contentJSONObject.optJSONObject("notice_msg_info")
                        if (jsonPopupData != null) {
                            val title = jsonPopupData.optString("title")
                            val message = jsonPopupData.optString("message")
                            val email = jsonPopupData.optString("email")

                            val phoneNumber = jsonPopupData.optString("phone_number")
                            val btnText =jsonPopupData.optString("btn_text")
                            val btnAction = jsonPopupData.optInt("btn_action",3)
                            val btnRedirectUrl = jsonPopupData.optString("btn_redirect_url")
                        }

                    } catch(e : Exception) {
                        Logger.logHiveProtocol("create Response Popup-data Exception: $e, \noriginal: \n$contentJSONObject", ll)
                    }
                }
            } catch (e: Exception) {
                // A failure while reading the result, such as a missing or non-numeric result
                // field, leaves the code at -1 so isSuccess reports false.
                Logger.logHiveProtocol(e.toString(), ll)
                resultCode = -1
                resultMessage = "[Exception] $e"
            }
        }

        override val isSuccess: Boolean
            get() = resultCode >= 0
    }

}
