/*
 * Turns the result of a profile lookup into the request body for the login selection screen, then
 * opens that screen. On failure it ends the login with a network error. Otherwise it merges the
 * current and previously used account maps with the first profile's identifier into JSON, and
 * launches LoginSelectionLifecycle with AuthImpl's stored selection URL. Each early exit clears
 * AuthImpl.isLoginInProgress before reporting through onLoginFinish.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import org.json.JSONObject

class LoginSelectionProfileListener(
    private val currentVidData: Map<String, Any?>?,
    private val usedVidData: Map<String, Any?>?,
    private val fApiName: String,
    private val listener: Auth.AuthLoginListener
) : SocialHive.ProfileListener {

    override fun onProfile(hiveProfileResult: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
        if (hiveProfileResult.isFailure) {
            AuthImpl.isLoginInProgress = false
            AuthImpl.onLoginFinish(
                ResultAPI(ResultAPI.UNDEFINED, ResultAPI.Code.AuthNetworkErrorShowLoginSelection, ""),
                Auth.LoginType.ACCOUNT,
                null,
                null,
                fApiName,
                listener
            )
            return
        }
        var userId: String? = null
        // An empty or null list leaves userId null, and org.json's put then drops the userid key
        // rather than storing a null.
        if (profileList != null && profileList.size > 0) {
            userId = profileList[0].identifier
        }
        val jsonPostData = JSONObject()
        try {
            // The casts sit inside the try, so a map that does not convert to a JSON object ends
            // the login with AuthJsonException instead of throwing.
            val guestAccount = Android.mapToJSON(currentVidData) as JSONObject
            val officialAccount = Android.mapToJSON(usedVidData) as JSONObject
            officialAccount.put("userid", userId)

            jsonPostData.put("ui_ver", 1)
            jsonPostData.put("appid", ConfigurationImpl.appId)
            jsonPostData.put("guest_account", guestAccount)
            jsonPostData.put("official_account", officialAccount)
        } catch (e: Exception) {
            AuthImpl.isLoginInProgress = false
            LoggerImpl.w(Auth.TAG, "[selectLogin] invalid post data")
            AuthImpl.onLoginFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthJsonException,
                    "[selectLogin] invalid post data"
                ),
                Auth.LoginType.ACCOUNT,
                null,
                null,
                fApiName,
                listener
            )
            return
        }
        val postData = jsonPostData.toString()
        val recentSelectAccountUrl = AuthImpl.recentSelectAccountUrl

        // Only the launch path below leaves isLoginInProgress set.
        if (recentSelectAccountUrl == null) {
            AuthImpl.isLoginInProgress = false
            LoggerImpl.w(
                Auth.TAG,
                "[selectLogin] select web url is empty. Please try login first"
            )
            AuthImpl.onLoginFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthInvalidSelectedAccountURL,
                    "[selectLogin] select web url is empty. Please try login first"
                ),
                Auth.LoginType.ACCOUNT,
                null,
                null,
                fApiName,
                listener
            )
        } else {
            HiveUiActivity.launch(
                HiveActivity.recentActivity,
                LoginSelectionLifecycle(recentSelectAccountUrl, postData, listener, fApiName)
            )
        }
    }
}
