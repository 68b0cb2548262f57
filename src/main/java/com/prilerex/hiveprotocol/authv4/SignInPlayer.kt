/*
 * Signs in as a specific player ID on a device and keeps the reply's data array. The init block
 * adds the device, locale and agreement keys plus the player ID, and buildRequest points the
 * request at the sign-in-player path. onResponse assigns a freshly parsed SignInPlayerResponse, so
 * response must not be read before the first reply.
 */
package com.prilerex.hiveprotocol.authv4

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import lib.util.addRequestKey
import org.json.JSONArray

class SignInPlayer : AuthV4() {

    /**
     * Response
     * @property coreResponse: Response
     */
    class SignInPlayerResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var dataArray: JSONArray? = null

        init {
            if (isSuccess) {
                try {
                    // Here data must be an array. An object or a missing key makes getJSONArray
                    // throw, which leaves dataArray null and the result code at -1.
                    dataArray = json.getJSONArray("data")
                    json.optJSONObject("policy")?.optBoolean("age_gate_u13", false)
                } catch (e: Exception) {
                    Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    /**
     * @property response: SignInPlayerResponse
     */
    lateinit var response: SignInPlayerResponse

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
            addRequestKey(RequestKey.KEY_agreement)
            addRequestKey(RequestKey.KEY_player_id)
        }
    }

    /**
     * @return Request
     */
    override fun buildRequest(): Request {
        request.url = EndpointResolver.AuthHosts.signinPlayerPath
        return super.buildRequest()
    }

    /**
     * @param coreResponse: Response
     * @return Unit
     */
    override fun onResponse(coreResponse: Response) {
        // Each reply replaces the previous response object rather than merging into it.
        response = SignInPlayerResponse(coreResponse)
    }

}
