/*
 * Turns a Blacklist request into a three-argument callback: a ResultAPI built from its response,
 * the request itself, and possibly-null maintenance data parsed from the response.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Blacklist
import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class BlacklistCallback(private val callback: (ResultAPI, Blacklist, AuthV4.AuthV4MaintenanceInfo?) -> Unit) : Function1<Blacklist, Unit> {

    override fun invoke(it: Blacklist) {
        val maintenanceblackList = AuthV4Network.getBlacklistData(it.response)

        callback(AuthV4Network.toResultAPI(it.response),it, maintenanceblackList)
    }

}
