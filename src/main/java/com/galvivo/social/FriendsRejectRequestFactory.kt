/*
 * Creates a new FriendsRejectRequest on every invocation by calling its no-argument constructor
 * through reflection.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsRejectRequest

internal class FriendsRejectRequestFactory : Function0<FriendsRejectRequest> {

    override fun invoke(): FriendsRejectRequest {
        return FriendsRejectRequest::class.java.newInstance()
    }
}
