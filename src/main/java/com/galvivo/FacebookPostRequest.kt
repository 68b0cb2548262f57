/*
 * Reports the outcome of a Facebook post to the social-request listener as JSON tagged with the
 * service and the API name. The ResultAPI error code is mapped to 0, 2004 or 2003.
 */
package com.galvivo

import org.json.JSONObject

internal class FacebookPostRequest(private val apiName: String, private val listener: SocialHive.SocialRequestListener) : SocialFacebook.PostFacebookListener {
    override fun onPostFacebook(result: ResultAPI) {
        val json = JSONObject()
        try {
            json.put("service", "facebook")
            json.put("type", this.apiName)
            if (result.errorCode == ResultAPI.SUCCESS) {
                json.put("error_code", 0)
            } else if (result.errorCode == ResultAPI.CANCELED) {
                json.put("error_code", 2004)
                json.put("error_msg", "user cancelled")
                json.put("result", false)
            } else {
                json.put("error_code", 2003)
                json.put("error_msg", result.errorMessage)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        this.listener.onComplete(result, json)
    }
}
