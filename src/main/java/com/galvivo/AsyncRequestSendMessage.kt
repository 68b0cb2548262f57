/*
 * Bridges a send-message callback to an async-request listener. It copies the error fields and the
 * sub-path into a fresh JSON object and carries over selected response fields, then passes the
 * object on with the original ResultAPI.
 */
package com.galvivo

import org.json.JSONObject

internal class AsyncRequestSendMessage(private val subPath: String, private val listener: SocialHive.AsyncRequestListener) : SocialHive.SendMessageListenerEx {
    override fun onSendMessage(result: ResultAPI, responseJson: JSONObject?) {
        val json = JSONObject()
        try {
            json.put("error_code", result.errorCode)
            json.put("error_msg", result.errorMessage)
            json.put("type", this.subPath)
            // Each key is copied only when present, so absent keys stay absent rather than showing
            // up as empty or false values.
            if (responseJson != null) {
                if (responseJson.has("uid")) {
                    json.put("uid", responseJson.optString("uid"))
                }
                if (responseJson.has("fbid")) {
                    json.put("fbid", responseJson.optString("fbid"))
                }
                if (responseJson.has("push_result")) {
                    // optBoolean accepts a boolean or the string "true"/"false"; any other value
                    // becomes false.
                    json.put("push_result", responseJson.optBoolean("push_result"))
                }
                if (responseJson.has("invite_result")) {
                    json.put("invite_result", responseJson.optBoolean("invite_result"))
                }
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
