/*
 * Forwards a finished FriendsRequest to the wrapped callback, first pairing it with a ResultAPI
 * that HiveGraph derives from its response.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsRequest
import com.galvivo.ResultAPI

/**
 * Callback Wrapper
 */
class FriendsRequestCallback(
    val callback: (ResultAPI, FriendsRequest) -> Unit
) : (FriendsRequest) -> Unit {
    override fun invoke(it: FriendsRequest) {
        callback.invoke(
            HiveGraph.toResultAPI(it.response),
            it
        )
    }
}
