/*
 * Passes a dialog result and its JSON unchanged to the wrapped listener, then finishes the host
 * activity, so the caller is notified before the activity closes.
 */
package com.galvivo.social

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class ShowHiveDialogDataListenerAdapter(private val listener: SocialHive.ShowHiveDialogDataListener,  private val activity: Activity): SocialHive.ShowHiveDialogDataListener {

    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        listener.onShowHiveDialogWithData(result, jsonData)
        activity.finish()
    }
}
