/*
 * Runnable that logs an error and reports an IN_PROGRESS result with code
 * AuthInProgressInitialize, plus null, to the optional initialize listener; nothing is reported
 * when the listener is null.
 */
package com.galvivo.auth

import android.util.Log
import com.galvivo.Auth
import com.galvivo.ResultAPI

internal class AuthInitInProgress(private val initializeListener: Auth.AuthInitializeListener?) : Runnable {
    override fun run() {
        val message = "AuthV4 Setup is already in progress!"
        Log.e("HIVE", message)
        initializeListener?.onAuthInitialize(
            ResultAPI(
                ResultAPI.IN_PROGRESS,
                ResultAPI.Code.AuthInProgressInitialize,
                message
            ), null)
    }
}
