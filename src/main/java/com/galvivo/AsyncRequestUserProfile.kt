/*
 * Turns a profile-list callback into an async-request completion. The error code, message and
 * sub-path are packed into JSON and passed with the profiles and the "user" label to
 * SocialHiveImpl.getJSONFromProfileHive.
 */
package com.galvivo

import com.galvivo.social.SocialHiveImpl
import org.json.JSONObject

internal class AsyncRequestUserProfile(private val subPath: String, private val listener: SocialHive.AsyncRequestListener) : SocialHive.ProfileListener {
    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
        var json = JSONObject()
        try {
            json.put("error_code", result.errorCode)
            json.put("error_msg", result.errorMessage)
            json.put("type", this.subPath)
            // A null return keeps the object built above rather than dropping it.
            json = SocialHiveImpl.getJSONFromProfileHive("user", json, profileList) ?: json
        } catch (e: Exception) {
            e.printStackTrace()
            json.put("error_code", 1201)
            json.put("error_msg", "json parse error")
            json.put("type", this.subPath)
        }
        this.listener.onComplete(result, json)
    }
}
