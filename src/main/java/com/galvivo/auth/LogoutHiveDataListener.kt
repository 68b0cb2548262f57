/*
 * Ends a logout when the login dialog reports back. Whatever the result, it clears the current
 * account, sets the login type to ACCOUNT, reports success to the listener and then finishes the
 * activity.
 */
package com.galvivo.auth

import android.app.Activity
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

internal class LogoutHiveDataListener(private val fApiName: String, private val listener: Auth.AuthLogoutListener?, private val activity: Activity) : SocialHive.ShowHiveDialogDataListener {

    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        AuthImpl.setCurrentAccount(null)
        AuthImpl.loginType = Auth.LoginType.ACCOUNT

        AuthImpl.onLogoutFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[logout] success"), fApiName, listener)
        activity.finish()
    }
}
