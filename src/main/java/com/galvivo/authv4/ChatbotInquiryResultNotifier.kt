/*
 * Runnable that ChatbotInquiryHandler posts on the main looper when the session refresh fails; it
 * logs the result and passes it to the listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class ChatbotInquiryResultNotifier(val fApiName: String, val resultApi: ResultAPI, val listener: AuthV4.AuthV4ShowChatbotInquiryListener): Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
        listener.onAuthV4ShowChatbotInquiry(resultApi)
    }
}
