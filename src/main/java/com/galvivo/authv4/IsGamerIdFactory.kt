package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.IsGamerId

/**
 * Builds a new IsGamerId request on every invocation through reflection.
 */
internal class IsGamerIdFactory: () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return IsGamerId::class.java.newInstance()
    }
}
