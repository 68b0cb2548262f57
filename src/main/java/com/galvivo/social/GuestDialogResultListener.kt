/*
 * Wraps a caller's dialog listener. Each result's JSON is rebuilt through
 * SocialHiveImpl.getSocialDialogResultJson and passed on with the original result, and then the
 * host activity is finished.
 */
package com.galvivo.social

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

internal class GuestDialogResultListener constructor(
        private val listener: SocialHive.ShowHiveDialogDataListener,
        private val activity: Activity
) : SocialHive.ShowHiveDialogDataListener {

    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        val response = SocialHiveImpl.getSocialDialogResultJson(result, jsonData)

        this.listener.onShowHiveDialogWithData(result, response)

        // Finishing comes after the callback, so the caller hears the result before the activity
        // closes.
        activity.finish()
    }
}
