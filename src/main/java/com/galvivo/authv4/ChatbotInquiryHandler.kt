/*
 * Callback run after a session refresh: a failed result is posted to the chatbot listener on the
 * main looper, while any other result stores a non-blank session pair in Property and then shows
 * the chatbot inquiry again.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.membership.GetSession
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property

//-------------------------------------------------------
// 세션을 갱신한 뒤 additionalInfo 와 함께 챗봇 문의를 표시합니다.
internal class ChatbotInquiryHandler(val fApiName: String, val additionalInfo: String, val listener: AuthV4.AuthV4ShowChatbotInquiryListener) :
    (ResultAPI, GetSession, String, String) -> Unit {
    override fun invoke(resultApi: ResultAPI, getSession: GetSession, hiveSession: String, memberSession: String) {
        if (resultApi.isFailure) {
            AuthV4Impl.mainLooperHandler.post(ChatbotInquiryResultNotifier(fApiName, resultApi, listener))
        }
        else {
            // session 이 비어있지 않으면 Property 에 기록함
            if (resultApi.isSuccess && !hiveSession.isBlank()) {
                // Both sessions are saved together, but only hiveSession is checked for blankness.
                Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, hiveSession)
                Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, memberSession)
                Property.INSTANCE.writeProperties()
            }

            // Reached for every non-failure result, whether or not a session was stored.
            AuthV4Impl.internalShowChatbotInquiry(fApiName, additionalInfo, listener)
        }
    }
}
