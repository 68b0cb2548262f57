/*
 * Relays the auth hub dialog's result to the Peppermint dialog listener with the payload tagged as
 * type "auth". It then clears SocialHiveImpl.isAuthHubInProgress and finishes the host activity,
 * so this one callback ends the auth hub session.
 */
package com.galvivo.social

import android.app.Activity

import com.galvivo.ResultAPI
import com.galvivo.SocialHive

import org.json.JSONObject

class AuthHubDialogListener(private val listener: SocialHive.ShowPeppermintDialogListener, private val activity: Activity) : SocialHive.ShowHiveDialogDataListener {
    override fun onShowHiveDialogWithData(resultAPI: ResultAPI, jsonObject: JSONObject?) {
        // JSONObject.put returns the same object, so a non-null payload is tagged in place and the
        // caller's object changes too; a null payload gets a new object holding only the tag.
        val jsonData = jsonObject?.put("type", "auth") ?: JSONObject().apply {
            try {
                put("type", "auth")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        listener.onPeppermintDialog(resultAPI, SocialHiveImpl.getSocialDialogResultJson(resultAPI, jsonData))
        SocialHiveImpl.isAuthHubInProgress = false
        activity.finish()
    }
}
