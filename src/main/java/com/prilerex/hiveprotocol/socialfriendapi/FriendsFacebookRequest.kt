/*
 * Points the request at FriendApiHosts.facebookFriendsPath and lets SocialFriendApi add the
 * headers and body. The reply becomes a FriendsFacebookRequestResponse, whose success comes from
 * error_code.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import app.endpoint.EndpointResolver.FriendApiHosts
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

class FriendsFacebookRequest : SocialFriendApi() {
    override fun buildRequest(): Request {
        request.url = FriendApiHosts.facebookFriendsPath
        return super.buildRequest()
    }

    lateinit var response: FriendsFacebookRequestResponse

    /**
     * This must run before response is read, since the field is lateinit.
     */
    override fun onResponse(coreResponse: Response) {
        response = FriendsFacebookRequestResponse(coreResponse)
    }

    class FriendsFacebookRequestResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse)
}
