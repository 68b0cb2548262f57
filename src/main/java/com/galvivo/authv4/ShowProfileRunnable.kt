/*
 * Delivers a show-profile result to its listener as a Runnable, logging it under apiName first, so
 * a result can be handed to a handler and reported later. The nested NeedSignIn runnable builds
 * its own INVALID_SESSION result with code AuthV4NeedSignIn. It logs a warning and the callback,
 * then calls the same listener method.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4ShowProfileListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class ShowProfileRunnable(private val apiName: String,
                          private val result: ResultAPI,
                          private val listener: AuthV4ShowProfileListener) : Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())

        listener.onAuthV4ShowProfile(result)
    }

    class NeedSignIn(private val apiName: String, private val listener: AuthV4.AuthV4ShowProfileListener) :
        Runnable {

        override fun run() {
            LoggerImpl.w(AuthV4.TAG, "[showConflictSelection] Need sign in first.")
            val result = ResultAPI(
                ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, "[showConflictSelection] " +
                        "Need sign in first."
            )
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
            listener.onAuthV4ShowProfile(result)
        }

    }
}
