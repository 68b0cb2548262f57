package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestKey
import com.galvivo.ResultAPI

internal class GuestKeyCallback(val callback: (result: ResultAPI, response: GuestKey) -> Unit) : (GuestKey) -> Unit {
    override fun invoke(it: GuestKey) {
        // Receiver gets the mapped ResultAPI plus the unchanged raw response object.
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
