/*
 * Turns the finished AddSetInfo response into a ResultAPI and passes it, with the request, to the
 * caller's callback.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.AddSetInfo
import com.galvivo.ResultAPI

class AddSetInfoCallback(private val callback: ((ResultAPI, AddSetInfo) -> Unit)): Function1<AddSetInfo, Unit> {
    override fun invoke(request: AddSetInfo) {
        callback.invoke(AuthV4Network.toResultAPI(request.response), request)
    }
}
