/*
 * Stores the session values and then shows my inquiry only when the lookup succeeded and both
 * hiveSession and memberSession are non-blank. In every other case the unchanged result goes back
 * to the listener on the main looper.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.membership.GetSession
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property

internal class ShowMyInquiryCallback(val fApiName: String, val listener: AuthV4.AuthV4ShowMyInquiryListener): Function4<@kotlin.ParameterName(name = "result") ResultAPI, @kotlin.ParameterName(name = "getSession") GetSession, @kotlin.ParameterName(name = "hiveSession") String, @kotlin.ParameterName(name = "memberSession") String, Unit> {

    override fun invoke(resultApi: ResultAPI, getSession: GetSession, hiveSession: String, memberSession: String) {
        if (resultApi.isSuccess && hiveSession.isNotBlank() && memberSession.isNotBlank()) {
            // write session info.
            Property.INSTANCE.apply {
                setValue(AuthV4Keys.HIVE_SESSION, hiveSession)
                setValue(AuthV4Keys.HIVE_MEMBER_SESSION, memberSession)
                writeProperties()
            }

            AuthV4Impl.internalShowMyInquiry(fApiName, listener)
        } else {
            // Example: a success with a blank memberSession skips the write and posts
            // ShowMyInquiryRunnable carrying that success result, so no inquiry screen opens.
            AuthV4Impl.mainLooperHandler.post(ShowMyInquiryRunnable(fApiName, resultApi, listener))
        }
    }
}
