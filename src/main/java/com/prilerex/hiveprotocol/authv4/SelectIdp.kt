/*
 * Sends the chosen IDP and player details for a device to the select-IDP endpoint, and checks that
 * the reply carries a data object. As with the other AuthV4 calls here, init lists the request
 * keys and buildRequest sets the URL before the base class builds. onResponse replaces response
 * with a fresh SelectIdpResponse on each reply.
 */
package com.prilerex.hiveprotocol.authv4

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import lib.util.addRequestKey

class SelectIdp : AuthV4() {

    /**
     * Response
     * @property coreResponse: Response
     */
    class SelectIdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        init {
            if (isSuccess) {
                try {

                    // Serves only as a check: getJSONObject throws when data is missing or is not
                    // an object, and the catch then reports result code -1.
                    json.getJSONObject("data")

                } catch (e: Exception) {
                    Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    /**
     * @property response: SelectIdpResponse
     */
    lateinit var response: SelectIdpResponse

    init {
        with(requestKeys) {
            addRequestKey(RequestKey.KEY_appid)
            addRequestKey(RequestKey.KEY_did)
            addRequestKey(RequestKey.KEY_sdk_version)
            addRequestKey(RequestKey.KEY_os_version)
            addRequestKey(RequestKey.KEY_os_api_level)
            addRequestKey(RequestKey.KEY_os)
            addRequestKey(RequestKey.KEY_device_model)
            addRequestKey(RequestKey.KEY_country)
            addRequestKey(RequestKey.KEY_game_language)
            addRequestKey(RequestKey.KEY_player_id)
            addRequestKey(RequestKey.KEY_idp_user_id)
            addRequestKey(RequestKey.KEY_idp_id)
            addRequestKey(RequestKey.KEY_player)
        }
    }

    /**
     * @return Request
     */
    override fun buildRequest(): Request {
        // Set before super.buildRequest() so that the request it returns carries this path.
        request.url = EndpointResolver.AuthHosts.selectIdpPath
        return super.buildRequest()
    }

    /**
     * @param coreResponse: Response
     * @return Unit
     */
    override fun onResponse(coreResponse: Response) {
        response = SelectIdpResponse(coreResponse)
    }

}
