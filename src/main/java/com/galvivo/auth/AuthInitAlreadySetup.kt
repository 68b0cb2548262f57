/*
 * Runnable that logs an error and reports a NOT_SUPPORTED result with code AuthOnRunningV4, plus
 * null, to the optional initialize listener; nothing is reported when the listener is null.
 */
package com.galvivo.auth

import android.util.Log
import com.galvivo.Auth
import com.galvivo.ResultAPI

internal class AuthInitAlreadySetup(private val initializeListener: Auth.AuthInitializeListener?) : Runnable {
    override fun run() {
        val message = "AuthV4 is already setup. Please use AuthV4 class."
        Log.e("HIVE", message)
        initializeListener?.onAuthInitialize(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.AuthOnRunningV4,
                message
            ), null)
    }
}
