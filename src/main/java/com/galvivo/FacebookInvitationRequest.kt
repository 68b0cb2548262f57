/*
 * Completes an invitation-dialog request by writing the service, the API name and an outcome code
 * into the caller-supplied JSON object. That object is changed in place and then handed to the
 * listener with the ResultAPI.
 */
package com.galvivo

import org.json.JSONArray
import org.json.JSONObject

internal class FacebookInvitationRequest(private val json: JSONObject, private val apiName: String, private val listener: SocialHive.SocialRequestListener) : SocialFacebook.ShowInvitationDialogListener {
    override fun onShowInvitationDialog(result: ResultAPI, list: List<String>?) {
        try {
            this.json.put("service", "facebook")
            this.json.put("type", this.apiName)
            // There are three outcomes: success gives 0 plus any receiver ids, the
            // invitation-cancel code gives 2004, and every other failure gives 2003.
            if (result.isSuccess) {
                this.json.put("error_code", 0)
                this.json.put("error_msg", result.errorMessage)
                // A null or empty receiver list leaves any existing "receivers" entry in the
                // supplied object untouched.
                if (list != null && list.isNotEmpty()) {
                    val arr = JSONArray()
                    for (key in list) {
                        arr.put(key)
                    }
                    this.json.put("receivers", arr)
                }
            } else if (result.code == ResultAPI.Code.SocialFacebookCancelShowInvitation) {
                this.json.put("error_code", 2004)
                this.json.put("error_msg", result.errorMessage)
            } else {
                this.json.put("error_code", 2003)
                this.json.put("error_msg", result.errorMessage)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        this.listener.onComplete(result, this.json)
    }
}
