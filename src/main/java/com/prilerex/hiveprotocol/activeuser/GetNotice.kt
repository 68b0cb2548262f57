/*
 * Requests a notice from a gateway host, using the same key list as GetAgreement, and parses an
 * optional notice object into display fields. The request side sets the url on each build, and
 * onResponse stores a new NoticeResponse.
 */
package com.prilerex.hiveprotocol.activeuser

import app.hive.RequestKey
import app.endpoint.EndpointResolver
import app.net.signing.Md5SignedRequest
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import lib.util.addRequestKey
import org.json.JSONArray
import org.json.JSONObject

class GetNotice : Md5SignedRequest() {

    init {
        jsonData.addRequestKey(RequestKey.KEY_agreement_sms)
        jsonData.addRequestKey(RequestKey.KEY_agreement_version)
        jsonData.addRequestKey(RequestKey.KEY_api)
        jsonData.addRequestKey(RequestKey.KEY_appid)
        jsonData.addRequestKey(RequestKey.KEY_country)
        jsonData.addRequestKey(RequestKey.KEY_did)
        jsonData.addRequestKey(RequestKey.KEY_game_language)
        jsonData.addRequestKey(RequestKey.KEY_hive_country)
        jsonData.addRequestKey(RequestKey.KEY_language)
        jsonData.addRequestKey(RequestKey.KEY_mdn)
        jsonData.addRequestKey(RequestKey.KEY_platform)
        jsonData.addRequestKey(RequestKey.KEY_server_id)
        jsonData.addRequestKey(RequestKey.KEY_timezone)
    }

    override fun buildRequest(): Request {
        // Set on each build, so a mirror url from a previous send does not carry over.
        request.url = EndpointResolver.GatewayHosts.gatewayUrl4
        return super.buildRequest()
    }

    lateinit var response: NoticeResponse
    override fun onResponse(coreResponse: Response) {
        response = NoticeResponse(coreResponse)
    }

    class NoticeResponse(coreResponse: Response) : Md5SignedRequest.EncryptedResponse(coreResponse) {

        /**
         * noticeState is 1 when the notice object exists and 0 when it is absent. It stays -1 on a
         * failed reply or an exception thrown before it is set.
         */
        var noticeState = -1
        var title = ""
        var message = ""
        var button = ""
        var action = -1
        var url = ""
        var remainingTime = -1
        var buttonList: JSONArray? = null

        init {
            if (isSuccess) {
                try {
                    val notice: JSONObject? = json.optJSONObject("notice")
                    if (notice != null) {
                        noticeState = 1
                        title = notice.optString("title")
                        message = notice.optString("message")
                        button = notice.optString("button")
                        action = notice.optInt("action")
                        url = notice.optString("url")
                        // Missing keys inside a present notice give 0 for action and
                        // remainingTime, not -1.
                        remainingTime = notice.optInt("remaining_time")
                        // optJSONArray returns null when button_list is absent or not an array, so
                        // buttonList can be null even when noticeState is 1.
                        buttonList = notice.optJSONArray("button_list")
                    } else {
                        noticeState = 0
                    }
                } catch (e: Exception) {
                    Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                    // The exception path sets errorCode -1 and keeps any fields already filled.
                    errorCode = -1;
                    errorMessage = "[Exception] $e"
                }
            }
        }
    }
}
