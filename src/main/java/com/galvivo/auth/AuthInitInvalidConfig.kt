/*
 * Runnable that logs a configuration parse error and reports INVALID_PARAM with code
 * AuthInvalidConfigurationXml, plus null, to the optional initialize listener, when one was given.
 */
package com.galvivo.auth

import android.util.Log
import com.galvivo.Auth
import com.galvivo.ResultAPI

internal class AuthInitInvalidConfig(private val initializeListener: Auth.AuthInitializeListener?) : Runnable {
    override fun run() {
        val message =  "parse error - check configuration xml file"
        Log.e("HIVE", message)
        initializeListener?.onAuthInitialize(ResultAPI(
            ResultAPI.INVALID_PARAM,
            ResultAPI.Code.AuthInvalidConfigurationXml,
            message
        ), null)
    }
}
