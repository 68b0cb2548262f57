/*
 * Parses a Facebook string response into a JSON object for the listener; a null or unparseable
 * response yields an empty object.
 */
package com.galvivo

import org.json.JSONObject

internal class FacebookJsonRequest(private val listener: SocialHive.SocialRequestListener) : SocialFacebook.SocialRequestListener {
    override fun onComplete(result: ResultAPI, response: String?) {
        var json = JSONObject()
        if (response != null) {
            try {
                json = JSONObject(response)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        this.listener.onComplete(result, json)
    }
}
