/*
 * Supplies a fresh GetWhitelistDomain request instance, created by reflection through its
 * no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetWhitelistDomain

internal class WhitelistDomainFactory: Function0<GetWhitelistDomain> {
    override fun invoke(): GetWhitelistDomain {
        return GetWhitelistDomain::class.java.newInstance()
    }
}
