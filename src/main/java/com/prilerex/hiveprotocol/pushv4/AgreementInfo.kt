/*
 * Asks the push service for the agreement settings of an identifier and app, sent as an
 * AuthRequest to the agreement info path. The reply is wrapped in AgreementInfoResponse, which
 * keeps the notice and night values from its agreement object.
 */
package com.prilerex.hiveprotocol.pushv4

import app.endpoint.EndpointResolver
import app.net.auth.AuthRequest
import app.hive.RequestKey
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import common.json.addRequestKey

class AgreementInfo : AuthRequest() {
    private lateinit var response: AgreementInfoResponse

    override fun buildRequest(): Request {
        // for assign request.url
        request.url = EndpointResolver.PushHosts.agreementInfoPath

        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = AgreementInfoResponse(coreResponse)
    }

    /**
     * Valid only once onResponse has stored a response; earlier calls throw for the unset lateinit
     * field.
     */
    fun getResponse(): AgreementInfoResponse = response

    init {
        addRequestKey(jsonData, RequestKey.KEY_identifier)
        addRequestKey(jsonData, RequestKey.KEY_app)
    }

    @Suppress("unused")
    class AgreementInfoResponse(coreResponse: Response) :
        AuthRequest.ReasonResponse(coreResponse) {

        /**
         * Both start at 0 and stay 0 when the call failed or the agreement object or its fields
         * are absent, as optInt falls back to 0.
         */
        var notice = 0
        var night = 0

        init {
            if (isSuccess) {
                try {
                    json.optJSONObject("identifier")?.let {
                        it.optLong("playerId")
                        it.optLong("vid")
                        it.optLong("uid")
                        it.optLong("did")
                    }

                    json.optJSONObject("app")?.let {
                        it.optString("appid")
                    }

                    json.optJSONObject("agreement")?.let {
                        notice = it.optInt("notice")
                        night = it.optInt("night")
                    }

                    json.optJSONObject("addition")?.let {
                        it.optBoolean("default")
                        it.optString("message")
                    }
                } catch (e: Exception) {
                    Logger.logHiveProtocol("$e", Logger.LogType.Warning)

                    // On a parsing exception only reason is set; notice and night keep whatever
                    // had been read before the failure.
                    reason = "[Exception] $e"
                }
            }
        }
    }
}
