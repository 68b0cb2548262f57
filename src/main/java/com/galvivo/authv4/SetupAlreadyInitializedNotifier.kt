/*
 * Runnable that logs an error and reports NOT_SUPPORTED with AuthV4OnRunningV1 to the setup
 * listener, with no auto sign-in, DID or provider list.
 */
package com.galvivo.authv4

import android.util.Log
import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class SetupAlreadyInitializedNotifier(val setListener: AuthV4.AuthV4SetupListener?) : Runnable {
    override fun run() {
        val strMsg = "Auth is already initialized. Please use Auth class."
        Log.e("HIVE", strMsg)
        setListener?.onAuthV4Setup(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4OnRunningV1, strMsg),
            false, null, null)
    }
}
