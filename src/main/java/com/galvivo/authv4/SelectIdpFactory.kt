/*
 * Creates a new SelectIdp request on each call by reflection through its public no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.SelectIdp

internal class SelectIdpFactory: () -> SelectIdp {
    override fun invoke(): SelectIdp {
        return SelectIdp::class.java.newInstance()
    }
}
