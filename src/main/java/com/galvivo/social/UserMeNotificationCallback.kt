package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserMeNotification
import com.galvivo.ResultAPI

internal class UserMeNotificationCallback(val callback: (result: ResultAPI, response: UserMeNotification) -> Unit) : (UserMeNotification) -> Unit {
    override fun invoke(it: UserMeNotification) {
        // Receiver gets the mapped ResultAPI plus the unchanged raw response object.
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
