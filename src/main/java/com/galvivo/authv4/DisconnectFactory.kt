package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Disconnect
import kotlin.jvm.functions.Function0

/**
 * Creates a fresh Disconnect reflectively; requires an accessible no-argument constructor.
 */
internal class DisconnectFactory: Function0<Disconnect> {
    override fun invoke(): Disconnect {
        return Disconnect::class.java.newInstance()
    }
}
