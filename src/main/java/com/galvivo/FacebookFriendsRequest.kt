/*
 * Turns a Facebook profile-list callback into a social-request completion. The JSON is tagged with
 * the service and the API name and, on success, lists each profile's uid under "friends".
 */
package com.galvivo

import org.json.JSONArray
import org.json.JSONObject

internal class FacebookFriendsRequest(private val apiName: String, private val listener: SocialHive.SocialRequestListener) : SocialFacebook.ProfileListener {
    override fun onProfile(result: ResultAPI, list: List<SocialFacebook.ProfileFacebook>?) {
        val json = JSONObject()
        try {
            json.put("service", "facebook")
            json.put("type", this.apiName)
            if (result.code === ResultAPI.Code.Success) {
                json.put("error_code", 0)
                // On success with a null or empty list, "friends" is left out entirely, whereas
                // the failure branch sets it to JSON null.
                if (list != null && list.isNotEmpty()) {
                    val facebookArray = JSONArray()
                    for (facebook in list) {
                        facebookArray.put(facebook.uid)
                    }
                    json.put("friends", facebookArray)
                }
            } else {
                json.put("error_code", 2003)
                json.put("error_msg", result.errorMessage)
                json.put("friends", JSONObject.NULL)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        this.listener.onComplete(result, json)
    }
}
