/*
 * Requests UserHosts.v2UsersPath with KEY_uid_list in the body. The reply is wrapped in
 * UsersInfoResponse, which extracts the user_list array from the content object only on success.
 */
package com.prilerex.hiveprotocol.socialapi

import app.endpoint.EndpointResolver.UserHosts
import app.hive.RequestKey
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import lib.util.addKey
import org.json.JSONArray

class UsersInfo : SocialApi() {
    init {
        jsonBody.addKey(RequestKey.KEY_uid_list)
    }

    override fun buildRequest(): Request {
        request.url = UserHosts.v2UsersPath
        return super.buildRequest()
    }

    lateinit var response: UsersInfoResponse

    override fun onResponse(coreResponse: Response) {
        response = UsersInfoResponse(coreResponse)
    }

    class UsersInfoResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        /**
         * Null unless the reply succeeded and user_list is present as an array; callers must check
         * before use.
         */
        var userList: JSONArray? = null

        init {
            if (isSuccess) {
                try {
                    userList = contentJSONObject.optJSONArray("user_list")
                } catch (e: Exception) {
                    // A read failure is logged as a warning and turned into errorCode -1, with the
                    // exception text in errorMessage.
                    Logger.logHiveProtocol("$e", Logger.LogType.Warning)
                    errorCode = -1
                    errorMessage = "[Exception] $e"
                }
            }
        }
    }
}
