/*
 * Forwards a GetWhitelistDomain request to the callback along with a ResultAPI computed from its
 * response; nothing else is parsed.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetWhitelistDomain
import com.galvivo.ResultAPI

internal class WhitelistDomainCallback(private val callback: (ResultAPI, GetWhitelistDomain) -> Unit) : Function1<GetWhitelistDomain, Unit> {

    override fun invoke(it: GetWhitelistDomain) {
        callback(AuthV4Network.toResultAPI(it.response), it)
    }
}
