/*
 * Sends to FriendApiHosts.friendRequestPath through SocialFriendApi. The reply is stored as a
 * FriendsRequestResponse with only the base error_code and error_msg parsed.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import app.endpoint.EndpointResolver.FriendApiHosts
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

class FriendsRequest : SocialFriendApi() {
    override fun buildRequest(): Request {
        request.url = FriendApiHosts.friendRequestPath
        return super.buildRequest()
    }

    /**
     * Lateinit: it throws if read before onResponse assigns it.
     */
    lateinit var response: FriendsRequestResponse

    override fun onResponse(coreResponse: Response) {
        response = FriendsRequestResponse(coreResponse)
    }

    class FriendsRequestResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse)
}
