package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SocialConnect
import com.galvivo.ResultAPI

internal class SocialConnectCallback(val callback: (result: ResultAPI, response: SocialConnect) -> Unit) : (SocialConnect) -> Unit {
    override fun invoke(it: SocialConnect) {
        // Receiver gets the mapped ResultAPI plus the unchanged raw response object.
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
