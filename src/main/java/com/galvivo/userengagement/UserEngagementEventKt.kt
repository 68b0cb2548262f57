/*
 * Merges the one-shot query parameters stored in UserEngagementEvent into the given protocol's
 * request, skips keys its JSON already has, and clears the store even when nothing is added.
 */
package com.galvivo.userengagement

import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.ProtocolRequest

import org.json.JSONException

fun <T : ProtocolRequest> Protocol<T>.appendQueryParameters(protocol: Protocol<T>): Protocol<T> {
    val queryParameters = UserEngagementEvent.getQueryParametersThenClear()

    for (key in queryParameters.keys) {
        if (!protocol.request!!.jsonData.has(key)) {
            try {
                protocol.putParamByName(key, queryParameters[key])
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
    return protocol
}
