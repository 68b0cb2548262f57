/*
 * Relays a dialog result to the wrapped listener after rebuilding its JSON through
 * SocialHiveImpl.getSocialDialogResultJson, and then finishes the host activity.
 */
package com.galvivo.social

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

internal class SocialDialogResultListener constructor(
        private val listener: SocialHive.ShowHiveDialogDataListener,
        private val activity: Activity
) : SocialHive.ShowHiveDialogDataListener {

    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        // The rebuilt JSON replaces jsonData, but the original result is still passed through
        // unchanged.
        val response = SocialHiveImpl.getSocialDialogResultJson(result, jsonData)

        this.listener.onShowHiveDialogWithData(result, response)

        activity.finish()
    }
}
