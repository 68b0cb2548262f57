/*
 * Requests the identity-provider list for an app and device, and parses the reply into an
 * IdpResponse. The init block registers which request keys are sent, and buildRequest points the
 * shared request at the IDP endpoint. onResponse wraps the raw reply, and that parse also copies
 * the under-13 age-gate flag into the global Configuration.
 */
package com.prilerex.hiveprotocol.authv4

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import lib.util.addRequestKey
import org.json.JSONArray

class Idp : AuthV4() {

    /**
     * Response
     * @property coreResponse: Response
     */
    class IdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * @property dataArray: JSONArray?
         */
        var dataArray: JSONArray? = null
        /**
         * @property ageGateU13: Boolean
         */
        var ageGateU13: Boolean = false

        init {
            if (isSuccess) {
                try {
                    dataArray = json.optJSONArray("data")
                    // A missing policy object and a missing flag both give false. For example, a
                    // reply that holds only data resets the flag to false.
                    ageGateU13 = json.optJSONObject("policy")?.optBoolean("age_gate_u13", false) ?: false
                    // This is written on every successful parse, so the latest reply overrides any
                    // value held earlier in Configuration.
                    Configuration.ageGateU13 = ageGateU13
                } catch (e: Exception) {
                    Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                    // A parse failure turns a successful reply into a failure. Fields keep
                    // whatever was assigned before the throw.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    /**
     * @property response: IdpResponse
     */
    lateinit var response: IdpResponse

    init {
        requestKeys.addRequestKey(RequestKey.KEY_appid)
        requestKeys.addRequestKey(RequestKey.KEY_did)
        requestKeys.addRequestKey(RequestKey.KEY_sdk_version)
        requestKeys.addRequestKey(RequestKey.KEY_os_version)
        requestKeys.addRequestKey(RequestKey.KEY_os_api_level)
        requestKeys.addRequestKey(RequestKey.KEY_os)
        requestKeys.addRequestKey(RequestKey.KEY_device_model)
        requestKeys.addRequestKey(RequestKey.KEY_country)
        requestKeys.addRequestKey(RequestKey.KEY_game_language)
        requestKeys.addRequestKey(RequestKey.KEY_agreement)
    }

    /**
     * @return Request
     */
    override fun buildRequest(): Request {
        request.url = EndpointResolver.AuthHosts.idpPath
        return super.buildRequest()
    }

    /**
     * @param coreResponse: Response
     * @return Unit
     */
    override fun onResponse(coreResponse: Response) {
        response = IdpResponse(coreResponse)
    }

}
