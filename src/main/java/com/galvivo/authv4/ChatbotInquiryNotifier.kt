/*
 * Runnable that logs a chatbot-inquiry result under the API name and delivers it to the listener,
 * which is non-null here.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class ChatbotInquiryNotifier(val fApiName: String, val result: ResultAPI, val listener: AuthV4.AuthV4ShowChatbotInquiryListener) : Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowChatbotInquiry(result)
    }
}
