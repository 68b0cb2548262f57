/*
 * Creates a new Connect request object reflectively via its no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Connect

internal class ConnectFactory: Function0<Connect> {
    override fun invoke(): Connect {
        return Connect::class.java.newInstance()
    }
}
