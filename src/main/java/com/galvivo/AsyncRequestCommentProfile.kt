/*
 * Turns a profile callback into an async-request completion, ignoring the profile list and passing
 * a JSON summary of the result to the listener along with the original ResultAPI.
 */
package com.galvivo

import org.json.JSONObject

internal class AsyncRequestCommentProfile(private val subPath: String, private val jsonData: JSONObject, private val listener: SocialHive.AsyncRequestListener) : SocialHive.ProfileListener {
    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
        val json = JSONObject()
        try {
            json.put("error_code", result.errorCode)
            json.put("error_msg", result.errorMessage)
            json.put("type", this.subPath)
            // optString gives an empty string, not an exception, when the request data lacks
            // "comment".
            json.put("comment", this.jsonData.optString("comment"))
        } catch (e: Exception) {
            e.printStackTrace()
            json.put("error_code", 1201)
            json.put("error_msg", "json parse error")
            json.put("type", this.subPath)
        }
        this.listener.onComplete(result, json)
    }
}
