package com.prilerex.hiveprotocol.authv4

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import l.u.R2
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
                    // Unlike Idp, "data" is required here. getJSONArray throws when it is missing
                    // or not an array, and the reply becomes a failure with code -1.
                    dataArray = json.getJSONArray("data")
                    json.optJSONObject("policy")?.optBoolean("age_gate_u13", false)
                } catch (e: Exception) {
                    Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                    // The exception text is kept in resultMsg.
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

    /**
     * These are SignIn's keys plus KEY_player_id.
     */
    init {
        with(requestKeys) {
            R2(RequestKey.KEY_appid)
            R2(RequestKey.KEY_did)
            R2(RequestKey.KEY_sdk_version)
            R2(RequestKey.KEY_os_version)
            R2(RequestKey.KEY_os_api_level)
            R2(RequestKey.KEY_os)
            R2(RequestKey.KEY_device_model)
            R2(RequestKey.KEY_country)
            R2(RequestKey.KEY_game_language)
            R2(RequestKey.KEY_agreement)
            R2(RequestKey.KEY_player_id)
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
        // This is the only assignment of response; reading it before this throws
        // UninitializedPropertyAccessException.
        response = SignInPlayerResponse(coreResponse)
    }

}
