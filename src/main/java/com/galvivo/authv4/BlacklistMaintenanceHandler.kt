/*
 * Receives the blacklist check response and sends exactly one outcome to the maintenance listener,
 * always through the main-looper handler. A failed request becomes a network error. If an info
 * entry is present it is wrapped in a one-element list, then either shown in a dialog or delivered
 * directly, depending on isShow.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Blacklist
import com.galvivo.AuthV4
import com.galvivo.ResultAPI

import kotlin.Unit

internal class BlacklistMaintenanceHandler(private val isShow: Boolean, private val listener: AuthV4.AuthV4MaintenanceListener, private val fApiName: String) :
    Function3<ResultAPI, Blacklist, AuthV4.AuthV4MaintenanceInfo?, Unit> {
    override fun invoke(resultApi: ResultAPI, blacklist: Blacklist, info: AuthV4.AuthV4MaintenanceInfo?) {
        // The original failure result is dropped here; the listener gets a fresh network-error
        // result.
        if (resultApi.isFailure) {
            AuthV4Impl.mainLooperHandler.post(BlacklistNetworkErrorRunnable(listener))
            return
        }
        if (info != null) {
            val infoList = arrayListOf(info)
            if (isShow) {
                // The listener is not called now; the forwarder delivers the result when the
                // dialog reports back.
                AuthV4Network.showBlacklistDialog(blacklist.response, resultApi, BlacklistMaintenanceForwarder(fApiName, listener, infoList))
            } else {
                AuthV4Impl.mainLooperHandler.post(BlacklistInfoRunnable(fApiName, resultApi, listener, infoList))
            }
        } else {
            // With no info entry, the result is passed on as-is with a null list.
            AuthV4Impl.mainLooperHandler.post(BlacklistNoInfoRunnable(fApiName, resultApi, listener))
        }
    }
}
