/*
 * Parses a Facebook response and lifts the nested data.url string to a top-level "url" key. It
 * then removes the "data" object before handing the JSON to the listener.
 */
package com.galvivo

import org.json.JSONObject

internal class FacebookUrlRequest(private val listener: SocialHive.SocialRequestListener) : SocialFacebook.SocialRequestListener {
    override fun onComplete(result: ResultAPI, response: String?) {
        var json = JSONObject()
        try {
            json = JSONObject(response)
            json.put("url", json.optJSONObject("data").optString("url"))
            json.remove("data")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        this.listener.onComplete(result, json)
    }
}
