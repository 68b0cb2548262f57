/*
 * Signs a device in for an app and parses the reply into a SignInResponse that holds the data
 * object and the under-13 age-gate flag. Request keys are registered once in init, and
 * buildRequest targets the sign-in path. onResponse stores the parsed reply in the lateinit
 * response property, which throws if read before any reply arrives.
 */
package com.prilerex.hiveprotocol.authv4

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import lib.util.addRequestKey
import org.json.JSONObject

class SignIn : AuthV4() {

    /**
     * Response
     * @property coreResponse: Response
     */
    class SignInResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var data: JSONObject? = null
        var ageGateU13: Boolean = false

        init {
            if (isSuccess) {
                try {
                    // Unlike an optional read, getJSONObject throws if data is absent. Such a
                    // reply ends with result code -1, and the age-gate flag is not updated.
                    data = json.getJSONObject("data")
                    ageGateU13 = json.optJSONObject("policy")?.optBoolean("age_gate_u13", false) ?: false
                    // This is shared global state: each successful sign-in overwrites the flag,
                    // and sets it to false when no policy is sent.
                    Configuration.ageGateU13 = ageGateU13
                } catch (e: Exception) {
                    Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    /**
     * @property response: SignInResponse
     */
    lateinit var response: SignInResponse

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
        }
    }

    /**
     * @return Request
     */
    override fun buildRequest(): Request {
        request.url = EndpointResolver.AuthHosts.signinPath
        return super.buildRequest()
    }

    /**
     * @param coreResponse: Response
     * @return Unit
     */
    override fun onResponse(coreResponse: Response) {
        response = SignInResponse(coreResponse)
    }

}
