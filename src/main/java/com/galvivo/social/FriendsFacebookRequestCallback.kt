/*
 * Acts as a FriendsFacebookRequest handler that forwards the request to the wrapped callback,
 * together with a ResultAPI that HiveGraph builds from its response.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsFacebookRequest
import com.galvivo.ResultAPI

/**
 * Callback Wrapper
 */
class FriendsFacebookRequestCallback(
    val callback: (ResultAPI, FriendsFacebookRequest) -> Unit
) : (FriendsFacebookRequest) -> Unit {
    override fun invoke(it: FriendsFacebookRequest) {
        callback.invoke(
            HiveGraph.toResultAPI(it.response),
            it
        )
    }
}
