/*
 * Handles a finished guest-login request: GuestLoginCallback derives a ResultAPI through
 * HiveGraph, and RequestGuestLoginCallback, used as its lambda, saves the guest value in Property,
 * moves it into the current auth session, notifies the listener and then initializes push. A
 * failure reaches the listener as a fixed error code with no content.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestLogin
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Property
import com.galvivo.push.PushImpl

internal class GuestLoginCallback(val callback: (result: ResultAPI, response: GuestLogin) -> Unit) : (GuestLogin) -> Unit {
    override fun invoke(it: GuestLogin) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}

internal class RequestGuestLoginCallback(private val listener: SocialHive.AsyncRequestListener) :
    Function2<ResultAPI, GuestLogin, Unit> {

    override fun invoke(resultApi: ResultAPI, guestLoginParam: GuestLogin) {
        if (resultApi.isSuccess) {
            try {
                // This is stored before the uid check, so it is saved even when no current uid is
                // known yet.
                Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, guestLoginParam.response.contentJson!!.optString(SocialKeys.PEPPERMINT_GUEST))
                // The guest session is only applied once a current uid is known
                if (!AuthImpl.peppermintCurrentUid.isNullOrEmpty()) {
                    Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST_UID, AuthImpl.peppermintCurrentUid)
                    if (guestLoginParam.response.contentJson!!.has(SocialKeys.PEPPERMINT_GUEST)) {
                        AuthImpl.peppermintCurrentSession = guestLoginParam.response.contentJson!!.optString(SocialKeys.PEPPERMINT_GUEST)
                        // The key is removed after it is copied into the session, so the JSON
                        // handed to the listener no longer carries it.
                        guestLoginParam.response.contentJson!!.remove(SocialKeys.PEPPERMINT_GUEST)
                    }
                    listener.onComplete(resultApi, guestLoginParam.response.contentJson!!)

                    val accountV4 = AuthV4Impl.accountV4
                    // Push starts only after the listener has been told, using the current V4
                    // account.
                    PushImpl.initialize(PushImpl.senderIDsList, accountV4)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestLogin, ""), null)
        }
    }
}
