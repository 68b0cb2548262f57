/*
 * Wraps a SocialHive listener so that SocialGoogle string responses reach it parsed as a
 * JSONObject.
 */
package com.galvivo

import org.json.JSONObject

internal class SocialHiveGoogleRequestListener(private val listener: SocialHive.SocialRequestListener) : SocialGoogle.SocialRequestListener {
    override fun onComplete(api: ResultAPI, content: String?) {
        var resultObject = JSONObject()
        // Null, empty or malformed content still forwards an empty JSONObject, never null.
        try {
            if (content != null && content.isNotEmpty()) {
                resultObject = JSONObject(content)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        this.listener.onComplete(api, resultObject)
    }
}
