package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsReceiveList
import com.galvivo.ResultAPI

/**
 * Callback Wrapper
 */
class FriendsReceiveListCallback(
    val callback: (ResultAPI, FriendsReceiveList) -> Unit
) : (FriendsReceiveList) -> Unit {
    override fun invoke(it: FriendsReceiveList) {
        // The result comes from the response, and the caller also gets the full list object.
        callback.invoke(
            HiveGraph.toResultAPI(it.response),
            it
        )
    }
}
