/*
 * Returns a new GetPlayer request on each call, built reflectively through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.profileapi.GetPlayer

class GetPlayerFactory : Function0<GetPlayer> {
    override fun invoke(): GetPlayer {
        return GetPlayer::class.java.newInstance()
    }
}
