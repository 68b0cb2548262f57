/*
 * Adapts a whitelist-domain callback to a plain completion callback. Neither the result nor the
 * reply is read, and onFinish runs on every call.
 */
package com.galvivo.auth

import com.prilerex.hiveprotocol.provision.GetWhitelistDomain
import com.galvivo.ResultAPI

internal class RequestGetWhitelistDomainAction(
    private val onFinish: ()->Unit
): (ResultAPI, GetWhitelistDomain) -> Unit {
    override fun invoke(resultApi: ResultAPI, getWhitelistDomain: GetWhitelistDomain) {
        onFinish()
    }

}
