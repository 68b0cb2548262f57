/*
 * Queries the AuthV4 player idp-uid path with device, player and provider keys, then exposes the
 * reply's data array. The base class handles encryption and result parsing. GetIdpUidResponse
 * reads the array only when result_code was 0.
 */
package com.prilerex.hiveprotocol.authv4

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import com.prilerex.hivecore.Logger
import support.extensions.addKey
import org.json.JSONArray

class GetIdpUid : AuthV4() {
    class GetIdpUidResponse(coreResponse: com.prilerex.hivecore.Response) : AuthV4.AuthV4Response(coreResponse) {
        /**
         * Null when the call failed, when data is absent or when data is not a JSON array.
         */
        var dataArray: JSONArray? = null

        init {
            if (isSuccess) {
                try {
                    dataArray = contentJSONObject.optJSONArray("data")
                } catch (e: Exception) {
                    Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    // Overwrites the parsed success code, so isSuccess becomes false after a read
                    // error.
                    resultMsg = "[Exception] $e"
                }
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
    }

    /**
     * Set only by onResponse.
     */
    lateinit var response: GetIdpUidResponse

    override fun buildRequest(): com.prilerex.hivecore.Request {
        request.url = EndpointResolver.AuthHosts.playerIdpuidPath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: com.prilerex.hivecore.Response) {
        response = GetIdpUidResponse(coreResponse)
    }
}
