/*
 * Creates a new SignInIdp request on each call by reflection through its no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.SignInIdp

internal class SignInIdpFactory: () -> SignInIdp {
    override fun invoke(): SignInIdp {
        return SignInIdp::class.java.newInstance()
    }
}
