/*
 * Sends the device's push token and related settings to the push tokens path as an AuthRequest.
 * The init block lists the os, market, token, senderIds, device, identifier, agreement, app,
 * timezone and log keys. The reply is kept as a ReasonResponse with no extra fields.
 */
package com.prilerex.hiveprotocol.pushv4

import app.endpoint.EndpointResolver
import app.net.auth.AuthRequest
import app.hive.RequestKey
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import common.json.addRequestKey

class Tokens : AuthRequest() {
    private lateinit var response: TokensResponse

    override fun buildRequest(): Request {
        // for assign request.url
        request.url = EndpointResolver.PushHosts.tokensPath

        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = TokensResponse(coreResponse)
    }

    /**
     * Valid only after onResponse; earlier it throws for the unset lateinit field.
     */
    fun getResponse(): TokensResponse = response

    init {
        addRequestKey(jsonData, RequestKey.KEY_os)
        addRequestKey(jsonData, RequestKey.KEY_market)
        addRequestKey(jsonData, RequestKey.KEY_token)
        addRequestKey(jsonData, RequestKey.KEY_senderIds)
        addRequestKey(jsonData, RequestKey.KEY_device)
        addRequestKey(jsonData, RequestKey.KEY_identifier)
        addRequestKey(jsonData, RequestKey.KEY_agreement)
        addRequestKey(jsonData, RequestKey.KEY_app)
        addRequestKey(jsonData, RequestKey.KEY_timezone)
        addRequestKey(jsonData, RequestKey.KEY_log)
    }

    @Suppress("unused")
    class TokensResponse(coreResponse: Response) :
        AuthRequest.ReasonResponse(coreResponse)
}
