/*
 * Creates a new Blacklist request object reflectively through its no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Blacklist

internal class BlacklistFactory: Function0<Blacklist> {
    override fun invoke(): Blacklist {
        return Blacklist::class.java.newInstance()
    }
}
