/*
 * Resumes a player sign-in after the blacklist dialog. Whatever the dialog reports, it finishes
 * the sign-in with the result, player and API name captured when the dialog was shown, so the
 * caller receives the original blacklist error.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class InternalSignInPlayerMaintenanceListener(
        private val resultApi: ResultAPI,
        private val playerInfo: AuthV4.PlayerInfo?,
        private val apiName: String,
        private val listener: AuthV4.AuthV4SignInListener?
) : AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(resultApi: ResultAPI, arrayList: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        AuthV4Impl.onSignInFinish(this.resultApi, playerInfo, apiName, listener)
    }
}
