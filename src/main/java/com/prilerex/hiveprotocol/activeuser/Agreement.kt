/*
 * Defines one request type. Its init registers a fixed list of request keys on jsonData, and
 * buildRequest points the url at a gateway host before the parent serializes the body. onResponse
 * wraps the reply in AgreementResponse, which adds no fields of its own.
 */
package com.prilerex.hiveprotocol.activeuser

import app.hive.RequestKey
import app.endpoint.EndpointResolver
import app.net.signing.Md5SignedRequest
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import lib.util.addRequestKey

class Agreement : Md5SignedRequest() {

    init {
        jsonData.addRequestKey(RequestKey.KEY_agreement)
        jsonData.addRequestKey(RequestKey.KEY_agreement_ex)
        jsonData.addRequestKey(RequestKey.KEY_agreement_version)
        jsonData.addRequestKey(RequestKey.KEY_api)
        jsonData.addRequestKey(RequestKey.KEY_appid)
        jsonData.addRequestKey(RequestKey.KEY_appversion)
        jsonData.addRequestKey(RequestKey.KEY_country)
        jsonData.addRequestKey(RequestKey.KEY_did)
        jsonData.addRequestKey(RequestKey.KEY_game_language)
        jsonData.addRequestKey(RequestKey.KEY_hive_country)
        jsonData.addRequestKey(RequestKey.KEY_language)
        jsonData.addRequestKey(RequestKey.KEY_platform)
        jsonData.addRequestKey(RequestKey.KEY_server_id)
        jsonData.addRequestKey(RequestKey.KEY_timezone)
    }

    override fun buildRequest(): Request {
        // The url is set on every build, so a mirror url left by an earlier failed send is
        // replaced.
        request.url = EndpointResolver.GatewayHosts.gatewayUrl1
        return super.buildRequest()
    }

    /**
     * Reading this before onResponse has run throws UninitializedPropertyAccessException.
     */
    lateinit var response: AgreementResponse
    override fun onResponse(coreResponse: Response) {
        response = AgreementResponse(coreResponse)
    }

    class AgreementResponse(coreResponse: Response) : Md5SignedRequest.EncryptedResponse(coreResponse)
}
