/*
 * Creates a new SignInPlayer request on each call by reflection through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.SignInPlayer

internal class SignInPlayerFactory: () -> SignInPlayer {
    override fun invoke(): SignInPlayer {
        return SignInPlayer::class.java.newInstance()
    }
}
