package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestLogin
import com.galvivo.ResultAPI

internal class GuestLoginCallback(val callback: (result: ResultAPI, response: GuestLogin) -> Unit) : (GuestLogin) -> Unit {
    override fun invoke(it: GuestLogin) {
        // Receiver gets the mapped ResultAPI plus the unchanged raw response object.
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
