/*
 * Creates a fresh IsGamerId request on each call by reflection, which needs a public no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.IsGamerId

internal class IsGamerIdFactory: () -> IsGamerId {
    override fun invoke(): IsGamerId {
        return IsGamerId::class.java.newInstance()
    }
}
