/*
 * Base type for a request definition: it owns one Request and one JSON body, serializes the body
 * into the request when built, and receives the reply through onResponse, which subclasses
 * override to parse it.
 */
package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import org.json.JSONObject

open class ProtocolRequest {

    val request = Request()
    val jsonData = JSONObject()
    /** Other names of [jsonData] that request classes use. */
    val jsonBody: JSONObject get() = jsonData
    val requestKeys: JSONObject get() = jsonData

    init {
        request.header["HiveProtocol-Agent"] = "Hive_Protocol_v15.2.1"
    }

    open fun onResponse(coreResponse: Response) {}
    open fun buildRequest(): Request {
        // If serialization throws, the exception is swallowed and readableBody keeps its previous
        // value.
        try { request.readableBody = jsonData.toString(4) } catch (e: Exception) {}
        return request
    }
    open fun buildRequestWithType(requestType: Int, additionalData : String): Request {
        try { request.readableBody = jsonData.toString(4) } catch (e: Exception) {}
        return request
    }

    override fun toString(): String {
        return request.toString()
    }
}
