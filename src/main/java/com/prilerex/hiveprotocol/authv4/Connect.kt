/*
 * Sends player and identity-provider fields, such as user id, token, signature, salt and
 * timestamp, to the AuthV4 connect path. The base class signs and encrypts the body and parses
 * result_code from the reply. ConnectResponse then exposes the reply's data object.
 */
package com.prilerex.hiveprotocol.authv4

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Response
import support.extensions.addKey
import org.json.JSONObject

class Connect : AuthV4() {
    class ConnectResponse(coreResponse: Response) : AuthV4.AuthV4Response(coreResponse) {
        /**
         * Null when the reply carries no data key or when its value is not a JSON object.
         */
        var data: JSONObject? = null

        init {
            try {
                data = contentJSONObject.optJSONObject("data")
            } catch (e: Exception) {
                Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                // A read failure overrides the result_code parsed by the base class, so isSuccess
                // turns false.
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }
    }

    init {
        jsonBody.addKey(RequestKey.KEY_appid)
        jsonBody.addKey(RequestKey.KEY_did)
        jsonBody.addKey(RequestKey.KEY_sdk_version)
        jsonBody.addKey(RequestKey.KEY_os_version)
        jsonBody.addKey(RequestKey.KEY_os_api_level)
        jsonBody.addKey(RequestKey.KEY_os)
        jsonBody.addKey(RequestKey.KEY_device_model)
        jsonBody.addKey(RequestKey.KEY_country)
        jsonBody.addKey(RequestKey.KEY_game_language)
        jsonBody.addKey(RequestKey.KEY_player_id)
        jsonBody.addKey(RequestKey.KEY_idp_user_id)
        jsonBody.addKey(RequestKey.KEY_idp_id)
        jsonBody.addKey(RequestKey.KEY_idp_token)
        jsonBody.addKey(RequestKey.KEY_public_key_url)
        jsonBody.addKey(RequestKey.KEY_signature)
        jsonBody.addKey(RequestKey.KEY_salt)
        jsonBody.addKey(RequestKey.KEY_timestamp)
        jsonBody.addKey(RequestKey.KEY_bundle_id)
    }

    /**
     * Set only in onResponse.
     */
    lateinit var response: ConnectResponse

    override fun buildRequest(): com.prilerex.hivecore.Request {
        request.url = EndpointResolver.AuthHosts.connectPath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = ConnectResponse(coreResponse)
    }

}
