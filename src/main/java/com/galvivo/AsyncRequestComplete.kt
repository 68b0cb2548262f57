/*
 * Wraps an async-request listener so that a raw completion reaches it as a JSON object, holding
 * the error code, the message, the sub-path as "type" and, when a response exists, its "messages"
 * array, alongside the unchanged ResultAPI.
 */
package com.galvivo

import org.json.JSONObject

internal class AsyncRequestComplete(private val subPath: String, private val listener: SocialHive.AsyncRequestListener) : SocialHive.AsyncRequestListener {
    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
        val json = JSONObject()
        try {
            json.put("error_code", result.errorCode)
            json.put("error_msg", result.errorMessage)
            json.put("type", this.subPath)
            if (responseJsonData != null) {
                // getJSONArray throws when "messages" is absent or is not an array, which switches
                // control to the 1201 fallback below.
                json.put("messages", responseJsonData.getJSONArray("messages"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            json.put("error_code", 1201)
            json.put("error_msg", "json parse error")
            json.put("type", this.subPath)
        }
        this.listener.onComplete(result, json)
    }
}
