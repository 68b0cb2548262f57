/*
 * Fetches the push sender IDs for an appid through an AuthRequest and collects them from the
 * reply's senderIds array.
 */
package com.prilerex.hiveprotocol.pushv4

import app.endpoint.EndpointResolver
import app.net.auth.AuthRequest
import app.hive.RequestKey
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import common.json.addRequestKey

class SenderId : AuthRequest() {
    private lateinit var response: SenderIdResponse

    override fun buildRequest(): Request {
        // Must be set before super.buildRequest, which builds the outgoing Request from it.
        request.url = EndpointResolver.PushHosts.senderIdPath

        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = SenderIdResponse(coreResponse)
    }

    fun getResponse() = response

    init {
        addRequestKey(jsonData, RequestKey.KEY_appid)
    }

    class SenderIdResponse(coreResponse: Response) :
        AuthRequest.ReasonResponse(coreResponse) {

        /**
         * Holds only the non-blank entries of the senderIds array; it stays empty when the call
         * fails or the array is absent.
         */
        val senderIds = ArrayList<String>()

        init {
            if (isSuccess) {
                try {
                    json.optString("appid")

                    json.optJSONArray("senderIds")?.let { array ->
                        val length = array.length()

                        if (length > 0) {
                            (0 until length).forEach {
                                array.optString(it).let {
                                    // Blank strings are skipped, so ["a", "", " ", "b"] yields
                                    // senderIds = [a, b].
                                    if (!it.isBlank()) {
                                        senderIds.add(it)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Logger.logHiveProtocol("$e", Logger.LogType.Warning)

                    reason = "[Exception] $e"
                }
            }
        }
    }
}
