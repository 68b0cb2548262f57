/*
 * Runs after the profile upload of a successful conflict bind and finishes sign-in with the bind's
 * result, not the upload's.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

class InternalSelectConflictBindResultHandler(val resultApi: ResultAPI, val playerInfo: AuthV4.PlayerInfo, val fApiName: String, val listener: AuthV4.AuthV4SignInListener) : (ResultAPI) -> Unit {
    override fun invoke(result: ResultAPI) {
        AuthV4Impl.onSignInFinish(resultApi, playerInfo, fApiName, listener)
    }
}
