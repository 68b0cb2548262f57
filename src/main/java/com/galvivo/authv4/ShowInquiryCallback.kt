/*
 * Handles the session lookup that comes before showing an inquiry. A failed result goes back to
 * the listener on the main looper through ShowInquiryRunnable, and any other result continues to
 * AuthV4Impl.internalShowInquiry.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.membership.GetSession
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property

internal class ShowInquiryCallback(val fApiName: String, val listener: AuthV4.AuthV4ShowInquiryListener): Function4<@kotlin.ParameterName(name = "result") ResultAPI, @kotlin.ParameterName(name = "getSession") GetSession, @kotlin.ParameterName(name = "hiveSession") String, @kotlin.ParameterName(name = "memberSession") String, Unit> {

    override fun invoke(resultApi: ResultAPI, getSession: GetSession, hiveSession: String, memberSession: String) {
        if (resultApi.isFailure) {
            AuthV4Impl.mainLooperHandler.post(ShowInquiryRunnable(fApiName, resultApi, listener))
            return
        }

        // hiveSession 이 null 이거나 공백인 경우에는 resultApi 는 success 여도 처리하지 않는다.
        if (resultApi.isSuccess && hiveSession.isNotBlank()) {
            Property.INSTANCE.apply {
                setValue(AuthV4Keys.HIVE_SESSION, hiveSession)
                setValue(AuthV4Keys.HIVE_MEMBER_SESSION, memberSession)
                writeProperties()
            }
        }

        AuthV4Impl.internalShowInquiry(fApiName, listener)
    }
}
