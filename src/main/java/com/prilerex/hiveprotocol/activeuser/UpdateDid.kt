/*
 * Sends a wide set of device, app and locale identifiers through an MD5-signed gateway request and
 * reads a did value back from the reply. The init block registers the body keys, and buildRequest
 * sets the gateway URL before the base class builds the request. onResponse wraps the reply in
 * UpdateDidResponse, which extracts the did only when the reply reports success.
 */
package com.prilerex.hiveprotocol.activeuser

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import app.net.signing.Md5SignedRequest
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import support.extensions.addKey

class UpdateDid : Md5SignedRequest() {

    class UpdateDidResponse(coreResponse : Response) : Md5SignedRequest.EncryptedResponse(coreResponse) {

        /**
         * Stays empty when the reply fails, and optString also yields an empty string when the did
         * key is absent.
         */
        var did = ""

        init {
            if (isSuccess) {
                try {
                    did = contentJSONObject.optString("did")
                }
                catch (e : Exception) {
                    Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                    errorCode = -1
                    // A read error becomes failure code -1, and did keeps whatever value it held
                    // before the throw.
                    errorMessage = "[JSONException] $e"
                }
            }
        }
    }

    init {
        jsonBody.addKey(RequestKey.KEY_advertising_id)
        jsonBody.addKey(RequestKey.KEY_android_id)
        jsonBody.addKey(RequestKey.KEY_api)
        jsonBody.addKey(RequestKey.KEY_appid)
        jsonBody.addKey(RequestKey.KEY_appversion)
        jsonBody.addKey(RequestKey.KEY_country)
        jsonBody.addKey(RequestKey.KEY_device)
        jsonBody.addKey(RequestKey.KEY_did)
        jsonBody.addKey(RequestKey.KEY_emulator)
        jsonBody.addKey(RequestKey.KEY_game_language)
        jsonBody.addKey(RequestKey.KEY_hacking)
        jsonBody.addKey(RequestKey.KEY_hive_country)
        jsonBody.addKey(RequestKey.KEY_language)
        jsonBody.addKey(RequestKey.KEY_mdn)
        jsonBody.addKey(RequestKey.KEY_os_api_level)
        jsonBody.addKey(RequestKey.KEY_osversion)
        jsonBody.addKey(RequestKey.KEY_platform)
        jsonBody.addKey(RequestKey.KEY_server_id)
        jsonBody.addKey(RequestKey.KEY_timezone)
        jsonBody.addKey(RequestKey.KEY_vendor_id)
        jsonBody.addKey(RequestKey.KEY_zone)
    }

    /**
     * Set only by onResponse, so it must not be read before a response arrives.
     */
    lateinit var response : UpdateDidResponse

    override fun buildRequest(): Request {
        request.url = EndpointResolver.GatewayHosts.gatewayUrl7
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = UpdateDidResponse(coreResponse)
    }

}
