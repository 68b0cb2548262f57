/*
 * Creates a new SignIn request on each call by reflection through its no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.SignIn

internal class SignInFactory: () -> SignIn {

    override fun invoke(): SignIn {
        return SignIn::class.java.newInstance()
    }
}
