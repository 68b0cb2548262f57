/*
 * Posts to the push opens path as an AuthRequest. The init block registers the type, uuid,
 * summary, device, identifier, app and timestamp keys, and buildRequest sets the URL before
 * delegating. The reply is kept as a plain ReasonResponse with no fields beyond those of its base.
 */
package com.prilerex.hiveprotocol.pushv4

import app.endpoint.EndpointResolver
import app.net.auth.AuthRequest
import app.hive.RequestKey
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import common.json.addRequestKey

class Opens : AuthRequest() {
    private lateinit var response: OpensResponse

    override fun buildRequest(): Request {
        // for assign request.url
        request.url = EndpointResolver.PushHosts.opensPath

        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = OpensResponse(coreResponse)
    }

    /**
     * Throws until onResponse has stored the reply.
     */
    fun getResponse(): OpensResponse = response

    init {
        addRequestKey(jsonData, RequestKey.KEY_type)
        addRequestKey(jsonData, RequestKey.KEY_uuid)
        addRequestKey(jsonData, RequestKey.KEY_summary)
        addRequestKey(jsonData, RequestKey.KEY_device)
        addRequestKey(jsonData, RequestKey.KEY_identifier)
        addRequestKey(jsonData, RequestKey.KEY_app)
        addRequestKey(jsonData, RequestKey.KEY_timestamp)
    }

    @Suppress("unused")
    class OpensResponse(coreResponse: Response) :
        AuthRequest.ReasonResponse(coreResponse)
}
