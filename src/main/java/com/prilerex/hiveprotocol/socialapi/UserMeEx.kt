/*
 * Requests UserHosts.v2MePath through the SocialApi base. onResponse wraps the reply in
 * UserMeExResponse, which reads the same set of values from the content object that the mePath
 * variant reads.
 */
package com.prilerex.hiveprotocol.socialapi

import app.endpoint.EndpointResolver.UserHosts
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

class UserMeEx : SocialApi() {
    /**
     * The URL must be assigned before super.buildRequest() so that the built request targets the
     * v2 path.
     */
    override fun buildRequest(): Request {
        request.url = UserHosts.v2MePath
        return super.buildRequest()
    }

    /**
     * Lateinit: reading it before onResponse throws UninitializedPropertyAccessException.
     */
    lateinit var response: UserMeExResponse

    override fun onResponse(coreResponse: Response) {
        response = UserMeExResponse(coreResponse)
    }

    class UserMeExResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        init {
            // Nothing is read unless isSuccess holds. A thrown exception is logged and turned into
            // errorCode -1 and an errorMessage carrying the exception text.
            if (isSuccess) {
                try {
                    val meData = contentJSONObject
                    val uid = meData.optString("")
                    val userName = meData.optString("")
                    val fbid = meData.optString("")
                    val userIconUrl = meData.optString("")
                    val inviteUrl = meData.optString("")
                    val birth = meData.optString("")
                    val sex = meData.optString("")
                    val friendRequestBonusToken = meData.optString("")
                    val userInfo = meData.optString("")
                    val replyType = meData.optString("")
                    val friendCount = meData.optInt("")
                    val wantUrl = meData.optBoolean("")
                } catch (e: Exception) {
                    Logger.logHiveProtocol("$e", Logger.LogType.Warning)
                    errorCode = -1
                    errorMessage = "[Exception] $e"
                }
            }
        }
    }
}
