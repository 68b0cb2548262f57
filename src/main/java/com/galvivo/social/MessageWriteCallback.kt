/*
 * Wraps a two-argument callback so a MessageWrite arrives with a ResultAPI converted from its
 * response.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.MessageWrite
import com.galvivo.ResultAPI

internal class MessageWriteCallback(
    private val callback: ((ResultAPI, MessageWrite) -> Unit)
) : Function1<MessageWrite, Unit> {

    override fun invoke(it: MessageWrite) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
