/*
 * Creates a new Idp request object via its no-argument constructor, reflectively.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Idp

internal class IdpFactory: Function0<Idp> {
    override fun invoke(): Idp {
        return Idp::class.java.newInstance()
    }
}
