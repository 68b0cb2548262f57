/*
 * Runnable that logs a configuration parse error and, when a listener is set, ends the setup and
 * reports INVALID_PARAM with AuthV4InvalidConfigurationXml.
 */
package com.galvivo.authv4

import android.util.Log
import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class SetupParseErrorNotifier(val setListener: AuthV4.AuthV4SetupListener?) : Runnable {
    override fun run() {
        val strMsg = "parse error - check configuration xml file"
        Log.e("HIVE", strMsg)
        if (setListener != null) {
            // Clearing isInProgressSetup lets a later setup call start again.
            AuthV4Impl.isInProgressSetup = false
            setListener.onAuthV4Setup(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidConfigurationXml,
                    strMsg
                ), false, null, null
            )
        }
    }
}
