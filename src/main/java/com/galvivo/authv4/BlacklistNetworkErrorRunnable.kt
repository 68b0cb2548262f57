/*
 * Gives the maintenance listener a network-error result with an empty message and null info.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class BlacklistNetworkErrorRunnable(private val listener: AuthV4.AuthV4MaintenanceListener) :
    Runnable {
    override fun run() {
        // Unlike the other runnables here, no callback log is written.
        val result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, "")
        listener.onAuthV4Maintenance(result, null)
    }
}
