/*
 * Supplies a new Disconnect request instance, created reflectively through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Disconnect

internal class DisconnectFactory: Function0<Disconnect> {
    override fun invoke(): Disconnect {
        return Disconnect::class.java.newInstance()
    }
}
