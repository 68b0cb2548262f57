/*
 * Reports the logout dialog result to the wrapped listener, clears
 * SocialHiveImpl.isAuthHubInProgress and then finishes the activity it was built with.
 */
package com.galvivo.social

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

internal class LogoutHubDialogListener(private val listener: SocialHive.ShowPeppermintDialogListener,
    private val activity: Activity) : SocialHive.ShowHiveDialogDataListener {

    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        // Unlike the guest listeners, a null jsonData is replaced by a new object, so the "logout"
        // type is always sent.
        val tempJsonObject = jsonData?.put("type", "logout") ?: JSONObject().put("type", "logout")

        listener.onPeppermintDialog(result, SocialHiveImpl.getSocialDialogResultJson(result, tempJsonObject))
        SocialHiveImpl.isAuthHubInProgress = false

        // Finishing comes last, after the listener and the flag have been updated.
        activity.finish()
    }
}
