/*
 * Runs after the profile upload of a successful connect. It ignores the upload result and finishes
 * with the original connect result.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

class InternalConnectResultHandler(val resultApi: ResultAPI, val conflictPlayerInfo: AuthV4.PlayerInfo?, val fApiName: String, val listener: AuthV4.AuthV4ConnectListener) : (ResultAPI) -> Unit {
    override fun invoke(result: ResultAPI) {
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onConnectFinish(resultApi, conflictPlayerInfo, fApiName, listener)
    }
}
