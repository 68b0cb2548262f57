/*
 * Logs the country code from a completed country-code lookup, then continues initialization by
 * calling AuthImpl.checkPermission with the stored init listener.
 */
package com.galvivo.auth

import com.prilerex.hiveprotocol.timezone.GetCountryCodeByIp
import com.galvivo.AuthV4
import com.galvivo.analytics.logger.LoggerImpl

internal class AuthCountryCodeCallback(
    private val initListener: AuthImpl.AuthInitListener?
) : (GetCountryCodeByIp) -> Unit {

    override fun invoke(it: GetCountryCodeByIp) {
        LoggerImpl.v(AuthV4.TAG, "[initialize] GetCountryCodeByIp: ${it.response.countryCode}")
        AuthImpl.checkPermission(initListener)
    }
}
