/*
 * Ignores the whitelist domain result and response and always moves on to requesting the
 * agreement.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetWhitelistDomain
import com.galvivo.ResultAPI

object RequestWhitelistDomainCallback : Function2<ResultAPI, GetWhitelistDomain, Unit> {
    override fun invoke(result: ResultAPI, response: GetWhitelistDomain) {
        AuthV4Impl.requestProvisionGetAgreement()
    }
}
