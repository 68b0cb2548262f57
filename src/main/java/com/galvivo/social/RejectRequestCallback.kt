/*
 * Forwards a FriendsRejectRequest to the given callback together with the ResultAPI that HiveGraph
 * derives from its response.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsRejectRequest
import com.galvivo.ResultAPI

internal class RejectRequestCallback(
    private val callback: ((ResultAPI, FriendsRejectRequest) -> Unit)
) : Function1<FriendsRejectRequest, Unit> {

    override fun invoke(it: FriendsRejectRequest) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
