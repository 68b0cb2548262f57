/*
 * Runnable that rejects a repeated setup call: it logs an error and reports IN_PROGRESS to the
 * setup listener, and leaves the in-progress flag unchanged.
 */
package com.galvivo.authv4

import android.util.Log
import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class SetupInProgressNotifier(val setListener: AuthV4.AuthV4SetupListener?) : Runnable {
    override fun run() {
        val strMsg = "AuthV4 Setup is already in progress!"
        Log.e("HIVE", strMsg)
        setListener?.onAuthV4Setup(
            ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, strMsg),
            false, null, null)
    }
}
