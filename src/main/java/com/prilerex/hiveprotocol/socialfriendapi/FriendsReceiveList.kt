/*
 * Sends to FriendApiHosts.receiveListPath via SocialFriendApi. The reply is kept as a
 * FriendsReceiveListResponse, where isSuccess means error_code was 0.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import app.endpoint.EndpointResolver.FriendApiHosts
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

class FriendsReceiveList : SocialFriendApi() {
    override fun buildRequest(): Request {
        request.url = FriendApiHosts.receiveListPath
        return super.buildRequest()
    }

    /**
     * Lateinit: set only by onResponse, so reading it first throws.
     */
    lateinit var response: FriendsReceiveListResponse

    override fun onResponse(coreResponse: Response) {
        response = FriendsReceiveListResponse(coreResponse)
    }

    class FriendsReceiveListResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse)
}
