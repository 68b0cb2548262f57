/*
 * Parses a Facebook string response into a JSON object for the listener, which gets an empty
 * object whenever construction throws.
 */
package com.galvivo

import org.json.JSONObject

internal class FacebookJsonRequestB(private val listener: SocialHive.SocialRequestListener) : SocialFacebook.SocialRequestListener {
    override fun onComplete(result: ResultAPI, response: String?) {
        var json = JSONObject()
        try {
            json = JSONObject(response)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        this.listener.onComplete(result, json)
    }
}
