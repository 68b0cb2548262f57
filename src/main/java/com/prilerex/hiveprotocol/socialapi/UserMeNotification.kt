/*
 * Requests UserHosts.notificationsPath with KEY_uid_list in its JSON body and keeps the reply as
 * an unparsed UserMeNotificationResponse.
 */
package com.prilerex.hiveprotocol.socialapi

import app.endpoint.EndpointResolver.UserHosts
import app.hive.RequestKey
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import lib.util.addKey

class UserMeNotification : SocialApi() {
    /**
     * KEY_uid_list is passed to jsonBody.addKey at construction, ahead of any buildRequest call.
     */
    init {
        jsonBody.addKey(RequestKey.KEY_uid_list)
    }

    override fun buildRequest(): Request {
        request.url = UserHosts.notificationsPath
        return super.buildRequest()
    }

    lateinit var response: UserMeNotificationResponse

    override fun onResponse(coreResponse: Response) {
        response = UserMeNotificationResponse(coreResponse)
    }

    class UserMeNotificationResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
