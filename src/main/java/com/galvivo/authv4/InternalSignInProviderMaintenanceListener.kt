/*
 * Resumes a provider sign-in after the blacklist dialog. It restores the player captured when the
 * dialog was shown, possibly null, into AuthV4Impl and finishes with the original blacklist
 * result.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class InternalSignInProviderMaintenanceListener(
        private val playerInfo: AuthV4.PlayerInfo?,
        private val resultApi: ResultAPI,
        private val apiName: String,
        private val listener: AuthV4.AuthV4SignInListener?
) : AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(resultApi: ResultAPI, arrayList: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        AuthV4Impl.playerInfo = playerInfo
        AuthV4Impl.onSignInFinish(this.resultApi, playerInfo, apiName, listener)
    }

}
