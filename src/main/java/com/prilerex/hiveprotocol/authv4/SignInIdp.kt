/*
 * Signs in through an external identity provider, sending the IDP token plus signature, salt,
 * timestamp and related keys along with the device fields. The reply's data object is kept whole,
 * and its list array is also exposed separately. The flow matches the sibling calls: init fixes
 * the request keys, buildRequest sets the sign-in-IDP URL before delegating, and onResponse stores
 * a new SignInIdpResponse.
 */
package com.prilerex.hiveprotocol.authv4

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import lib.util.addRequestKey
import org.json.JSONArray
import org.json.JSONObject

class SignInIdp : AuthV4() {

    /**
     * Response
     * @property coreResponse: Response
     */
    class SignInIdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * Null when data has no list entry or that entry is not an array, since optJSONArray does
         * not throw.
         */
        var list: JSONArray? = null
        var data: JSONObject? = null

        init {
            if (isSuccess) {
                try {
                    // getJSONObject throws on a missing data object, so list is only read when
                    // data exists. On that throw, both fields stay null and the result code
                    // becomes -1.
                    data = json.getJSONObject("data")?.also {
                        list = it.optJSONArray("list")
                    }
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
     * @property response: SignInIdpResponse
     */
    lateinit var response: SignInIdpResponse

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
            addRequestKey(RequestKey.KEY_idp_appid)
            addRequestKey(RequestKey.KEY_idp_user_id)
            addRequestKey(RequestKey.KEY_idp_id)
            addRequestKey(RequestKey.KEY_idp_token)
            addRequestKey(RequestKey.KEY_public_key_url)
            addRequestKey(RequestKey.KEY_signature)
            addRequestKey(RequestKey.KEY_salt)
            addRequestKey(RequestKey.KEY_timestamp)
            addRequestKey(RequestKey.KEY_bundle_id)
        }
    }

    /**
     * @return Request
     */
    override fun buildRequest(): Request {
        // Set first so that super.buildRequest() builds against this endpoint.
        request.url = EndpointResolver.AuthHosts.signinIdpPath
        return super.buildRequest()
    }

    /**
     * @param coreResponse: Response
     * @return Unit
     */
    override fun onResponse(coreResponse: Response) {
        response = SignInIdpResponse(coreResponse)
    }

}
