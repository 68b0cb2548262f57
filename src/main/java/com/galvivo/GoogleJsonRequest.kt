/*
 * Parses a Google response string into a JSON object for the listener; null, empty or unparseable
 * input leaves an empty object.
 */
package com.galvivo

import org.json.JSONObject

internal class GoogleJsonRequest(private val listener: SocialHive.SocialRequestListener) : SocialGoogle.SocialRequestListener {
    override fun onComplete(result: ResultAPI, response: String?) {
        var json = JSONObject()
        try {
            if (response != null && response.length != 0) {
                json = JSONObject(response)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        this.listener.onComplete(result, json)
    }
}
