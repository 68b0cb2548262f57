/*
 * Handles a PreLogin reply for the V1 pre-login listener. A transport failure returns a network
 * error code with no data. Otherwise the login type is decided the same way as on the initialize
 * path, and the authorized flag is saved for ACCOUNT. The listener then gets a JSON object holding
 * the server ids, the login type value and the session keys passed in.
 */
package com.galvivo.auth

import com.prilerex.hiveprotocol.logincenter.PreLogin
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import org.json.JSONObject

internal class ProcessLoginTypeForV1Action(
    private val listener: AuthImpl.PreLoginListener,
    private val localIsAuthorized: Boolean,
    private val guestSessionkey: String?,
    private val accountSessionkey: String?
): (PreLogin) -> Unit {
    override fun invoke(it: PreLogin) {
        if (!it.response.response.result.isSuccess) {
            listener.onPreLoginFinish(
                ResultAPI(
                    ResultAPI.UNDEFINED,
                    ResultAPI.Code.AuthNetworkErrorProcessLoginType, ""
                ), null
            )
            return
        }

        var loginType = Auth.LoginType.GUEST
        if (it.response.isSuccess) {
            if (!(it.response.vid.isBlank() || it.response.platform.isBlank() || it.response.uid.isBlank())) {
                // 계정 연동됨
                Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, true.toString())
                Property.INSTANCE.writeProperties()

                loginType = Auth.LoginType.ACCOUNT
            }
        }

        // Server fields go in even when they are blank, and the result is SUCCESS even when the
        // reply itself failed; in that case loginType is GUEST.
        val result = JSONObject()
        try {
            result.put("vid", it.response.vid)
            result.put("uid", it.response.uid)
            result.put("platform", it.response.platform)
            result.put("loginType", loginType.value)
            // With org.json, putting a null value removes the name, so a null session key is left
            // out of the object.
            result.put("guestSession", guestSessionkey)
            result.put("authSession", accountSessionkey)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        listener.onPreLoginFinish(ResultAPI(ResultAPI.SUCCESS,
            ResultAPI.Code.Success,""), result)


    }

}
