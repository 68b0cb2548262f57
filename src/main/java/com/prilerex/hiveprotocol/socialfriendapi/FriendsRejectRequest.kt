/*
 * Targets FriendApiHosts.rejectRequestPath through the SocialFriendApi base, which serializes the
 * JSON body. The reply is wrapped without parsing beyond error_code and error_msg.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import app.endpoint.EndpointResolver.FriendApiHosts
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

class FriendsRejectRequest : SocialFriendApi() {
    override fun buildRequest(): Request {
        request.url = FriendApiHosts.rejectRequestPath
        return super.buildRequest()
    }

    /**
     * Holds the wrapped reply once onResponse runs; it is unset before that.
     */
    lateinit var response: FriendsRejectRequestResponse

    override fun onResponse(coreResponse: Response) {
        response = FriendsRejectRequestResponse(coreResponse)
    }

    class FriendsRejectRequestResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse)
}
