/*
 * Builds a new GetCountryCodeByIp request by reflection on each invocation, needing an accessible
 * no-argument constructor.
 */
package com.galvivo.auth

import com.prilerex.hiveprotocol.timezone.GetCountryCodeByIp

internal class ProtocolRequestFactory : () -> GetCountryCodeByIp {
    override fun invoke(): GetCountryCodeByIp {
        val clazz = GetCountryCodeByIp::class.java
        return clazz.newInstance()
    }
}
