/*
 * Reduces a Facebook profile-list callback to a single-profile JSON reply for the social-request
 * listener, tagged with the service and the API name.
 */
package com.galvivo

import org.json.JSONException
import org.json.JSONObject

internal class FacebookProfileRequest(private val apiName: String, private val listener: SocialHive.SocialRequestListener) : SocialFacebook.ProfileListener {
    override fun onProfile(result: ResultAPI, list: List<SocialFacebook.ProfileFacebook>?) {
        val json = JSONObject()
        try {
            json.put("service", "facebook")
            json.put("type", this.apiName)
            if (result.isSuccess) {
                json.put("error_code", 0)
                json.put("error_msg", result.errorMessage)
                // Only the first profile is read: uid, email, username and image URL come from
                // list[0], and nothing is added when the list is null or empty.
                if (list != null && list.isNotEmpty()) {
                    json.put("uid", list[0].uid)
                    json.put("email", list[0].email)
                    json.put("username", list[0].username)
                    json.put("profileImageUrl", list[0].profileImageUrl)
                }
            } else {
                // Any unsuccessful result maps to 2003, with the result's own message copied
                // alongside.
                json.put("error_code", 2003)
                json.put("error_msg", result.errorMessage)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        this.listener.onComplete(result, json)
    }
}
