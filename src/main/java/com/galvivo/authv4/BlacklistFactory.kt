package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Blacklist
import kotlin.jvm.functions.Function0

/**
 * Creates a fresh Blacklist reflectively; requires an accessible no-argument constructor.
 */
internal class BlacklistFactory: Function0<Blacklist> {
    override fun invoke(): Blacklist {
        return Blacklist::class.java.newInstance()
    }
}
