/*
 * Hands the guest UID dialog result to the wrapped listener, with a "type" tag added to the JSON,
 * and then clears SocialHiveImpl.isAuthHubInProgress.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

internal class GuestAcquireUidDialogListener(private val listener: SocialHive.ShowPeppermintDialogListener) : SocialHive.ShowHiveDialogDataListener {
    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        try {
            // When jsonData is null nothing is tagged, and null is passed on to
            // getSocialDialogResultJson.
            jsonData?.put("type", "guest/acquire_uid")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        listener.onPeppermintDialog(result, SocialHiveImpl.getSocialDialogResultJson(result, jsonData))
        // The flag is cleared only after the listener has returned.
        SocialHiveImpl.isAuthHubInProgress = false
    }
}
