/*
 * Passes a provider-selection reply to the callback as a ResultAPI, along with the player info
 * captured at construction.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SelectIdp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class SelectIdpCallback(private val callback: (ResultAPI, SelectIdp, AuthV4.PlayerInfo) -> Unit, private val playerInfo: AuthV4.PlayerInfo) : (SelectIdp) -> Unit {

    override fun invoke(it: SelectIdp) {
        callback(AuthV4Network.toResultAPI(it.response), it, playerInfo)
    }
}
