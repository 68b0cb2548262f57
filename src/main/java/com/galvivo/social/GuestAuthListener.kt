/*
 * Continues guest sign-in after the auth step. A response holding both public_key and signature
 * becomes a guest login request for the uid taken from the auth param, and that request reports to
 * the same listener. A null response, a missing field or an exception reports a guest auth error
 * with null data.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

internal class GuestAuthListener(private val guestAuthParam: SocialHive.GuestAuthParam, private val listener: SocialHive.AsyncRequestListener) : SocialHive.AsyncRequestListener {
    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
        if (responseJsonData == null) {
            // A null response reports a guest auth error to listener.
            listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestAuth, ""), null)
            return
        }
        // The incoming result is never read; only the response content decides which path runs.
        var apiResult: ResultAPI? = null
        if (responseJsonData.has("public_key") && responseJsonData.has("signature")) {
            val actParam = SocialHive.GuestLoginParam()
            try {
                actParam.publicKey = responseJsonData.getString("public_key")
                actParam.signature = responseJsonData.getString("signature")
                actParam.guestUid = guestAuthParam.guestUid
                SocialHiveImpl.requestGuestLogin(actParam, listener)
                // Returning here leaves completion to the login request, so the listener is called
                // once rather than also getting the error below.
                return
            } catch (e: Exception) {
                e.printStackTrace()
                apiResult = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestAuth, "")
            }
        } else {
            apiResult = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestAuth, "")
        }
        listener.onComplete(apiResult, null)
    }
}
