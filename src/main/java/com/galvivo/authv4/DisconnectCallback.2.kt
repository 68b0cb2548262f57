package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Disconnect
import com.galvivo.ResultAPI
import kotlin.jvm.functions.Function1

internal class DisconnectCallback(private val callback: (ResultAPI, Disconnect) -> Unit) : Function1<Disconnect, Unit> {

    /**
     * Passes the converted ResultAPI and the raw Disconnect to the caller.
     */
    override fun invoke(it: Disconnect) {
        callback(AuthV4Network.toResultAPI(it.response), it)
    }
}
