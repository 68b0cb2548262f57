/*
 * Reduces a Google profile list to a single-profile JSON reply tagged with the service
 * "googleplus" and the API name. It then passes the reply with the ResultAPI to the social-request
 * listener.
 */
package com.galvivo

import com.galvivo.social.SocialGoogleImpl
import org.json.JSONObject

internal class GoogleProfileRequest(private val apiName: String, private val listener: SocialHive.SocialRequestListener) : SocialGoogleImpl.SocialProfileGoogleListener {
    override fun onProfile(result: ResultAPI, list: ArrayList<SocialGoogle.ProfileGoogle>) {
        val json = JSONObject()
        try {
            json.put("service", "googleplus")
            json.put("type", this.apiName)
            if (result.errorCode == ResultAPI.SUCCESS) {
                json.put("error_code", 0)
            } else {
                json.put("error_code", 2003)
            }
            // Only the first profile is reported.
            val it = list.iterator()
            // An empty list leaves uid, email, screen_name and picture out of the reply.
            if (it.hasNext()) {
                val profile = it.next()
                json.put("uid", profile.userId)
                json.put("email", profile.email)
                json.put("screen_name", profile.displayName)
                json.put("picture", profile.profileImageUrl)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        this.listener.onComplete(result, json)
    }
}
