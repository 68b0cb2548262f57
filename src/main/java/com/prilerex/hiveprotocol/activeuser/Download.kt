/*
 * Builds a request that carries device, locale and app identifiers to a gateway host. It parses
 * the reply into a device id and two session limits. The init fills the key list, buildRequest
 * sets the url before the parent serializes, and each onResponse replaces response with a new
 * DownloadResponse.
 */
package com.prilerex.hiveprotocol.activeuser

import app.hive.RequestKey
import app.endpoint.EndpointResolver
import app.net.signing.Md5SignedRequest
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import lib.util.addRequestKey

class Download : Md5SignedRequest() {

    init {
        jsonData.addRequestKey(RequestKey.KEY_advertising_id)
        jsonData.addRequestKey(RequestKey.KEY_agreement)
        jsonData.addRequestKey(RequestKey.KEY_android_id)
        jsonData.addRequestKey(RequestKey.KEY_api)
        jsonData.addRequestKey(RequestKey.KEY_appid)
        jsonData.addRequestKey(RequestKey.KEY_appversion)
        jsonData.addRequestKey(RequestKey.KEY_bluestacks)
        jsonData.addRequestKey(RequestKey.KEY_country)
        jsonData.addRequestKey(RequestKey.KEY_device)
        jsonData.addRequestKey(RequestKey.KEY_device_token)
        jsonData.addRequestKey(RequestKey.KEY_did)
        jsonData.addRequestKey(RequestKey.KEY_emulator)
        jsonData.addRequestKey(RequestKey.KEY_game_language)
        jsonData.addRequestKey(RequestKey.KEY_hacking)
        jsonData.addRequestKey(RequestKey.KEY_hive_country)
        jsonData.addRequestKey(RequestKey.KEY_language)
        jsonData.addRequestKey(RequestKey.KEY_mac)
        jsonData.addRequestKey(RequestKey.KEY_mdn)
        jsonData.addRequestKey(RequestKey.KEY_osversion)
        jsonData.addRequestKey(RequestKey.KEY_platform)
        jsonData.addRequestKey(RequestKey.KEY_referrer)
        jsonData.addRequestKey(RequestKey.KEY_server_id)
        jsonData.addRequestKey(RequestKey.KEY_timezone)
        jsonData.addRequestKey(RequestKey.KEY_udid)
        jsonData.addRequestKey(RequestKey.KEY_vendor_id)
    }

    override fun buildRequest(): Request {
        // Set on each build, replacing any mirror url left from an earlier send.
        request.url = EndpointResolver.GatewayHosts.gatewayUrl2
        return super.buildRequest()
    }

    lateinit var response: DownloadResponse
    override fun onResponse(coreResponse: Response) {
        response = DownloadResponse(coreResponse)
    }

    class DownloadResponse(coreResponse: Response) : Md5SignedRequest.EncryptedResponse(coreResponse) {

        /**
         * These defaults stay when the reply is not a success: an empty deviceId, a session count
         * of one and a session time of zero.
         */
        var deviceId = ""
        var sessionMaxNum = 1
        var sessionMaxTime = 0

        init {
            if (isSuccess) {
                try {
                    // did
                    deviceId = json.optString("did")
                    // config value
                    val config = json.optJSONObject("config")
                    // If config is missing, both session values keep their defaults. If it is
                    // present, each key falls back on its own; for example, {"session_max_num":3}
                    // gives sessionMaxNum 3 and sessionMaxTime 0.
                    if (config != null) {
                        sessionMaxNum = config.optInt("session_max_num", 1)
                        sessionMaxTime = config.optInt("session_max_time", 0)
                    }
                } catch (e : Exception) {
                    Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                    // An exception marks the response failed with errorCode -1, but fields
                    // assigned before it keep their new values.
                    errorCode = -1
                    errorMessage = "[Exception] $e"
                }
            }
        }
    }
}
