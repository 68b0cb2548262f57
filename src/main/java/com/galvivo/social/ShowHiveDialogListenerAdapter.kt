/*
 * Adapts the data-style dialog callback to ShowHiveDialogListener. Only the result is forwarded
 * and the JSON is ignored; then the host activity is finished.
 */
package com.galvivo.social

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class ShowHiveDialogListenerAdapter(private val listener: SocialHive.ShowHiveDialogListener, private val activity: Activity): SocialHive.ShowHiveDialogDataListener
{
    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        listener.onShowHiveDialog(result)
        activity.finish()
    }
}
