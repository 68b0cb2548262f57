/*
 * Sends appid, token, did and the certification key to the remote-logging verification path
 * through the encrypted Provision envelope. It reads back a verify flag and a remaining-minutes
 * count once ProvisionResponse has decrypted the reply.
 */
package com.prilerex.hiveprotocol.provision

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import common.json.addRequestKey

class VerifyRemoteLogging : Provision() {
    private lateinit var response: VerifyRemoteLoggingResponse

    override fun buildRequest(): Request {
        // for assign request.url
        request.url = EndpointResolver.ProvisionHosts.verifyRemoteLoggingPath

        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = VerifyRemoteLoggingResponse(coreResponse)
    }

    /**
     * Must be called only after onResponse has run; before that the lateinit field throws.
     */
    fun getResponse(): VerifyRemoteLoggingResponse = response

    init {
        addRequestKey(jsonData, RequestKey.KEY_appid)
        addRequestKey(jsonData, RequestKey.KEY_token)
        addRequestKey(jsonData, RequestKey.KEY_did)
        addRequestKey(jsonData, RequestKey.KEY_hive_certification_key)
    }


    @Suppress("unused")
    class VerifyRemoteLoggingResponse(coreResponse: Response) :
        Provision.ProvisionResponse(coreResponse) {

        /**
         * Stay false and 0 when the reply failed, has no data object or omits these fields, since
         * optBoolean and optInt fall back to those defaults.
         */
        var verify = false
        var remainMinutes = 0

        init {
            if (isSuccess) {
                try {
                    val data = json.optJSONObject("data")
                    data?.let {
                        verify = data.optBoolean("verify")
                        remainMinutes = data.optInt("remain_minutes")
                    }
                } catch (e: Exception) {
                    Logger.logHiveProtocol("$e", Logger.LogType.Warning)

                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
