/*
 * Passes a GetPolicy request to the callback together with a ResultAPI derived from its response.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.GetPolicy
import com.galvivo.ResultAPI

internal class GetPolicyCallback(private val callback: (ResultAPI, GetPolicy) -> Unit) : Function1<GetPolicy, Unit> {

    override fun invoke(it: GetPolicy) {

        callback(AuthV4Network.toResultAPI(it.response), it)
    }
}
