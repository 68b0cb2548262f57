/*
 * Returns a new GetBlockedCountry request on each call, built reflectively through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetBlockedCountry

class GetBlockedCountryFactory: Function0<GetBlockedCountry> {
    override fun invoke(): GetBlockedCountry {
        return GetBlockedCountry::class.java.newInstance()
    }
}
