/*
 * Runs after the profile upload and finishes the sign-in with the sign-in result and player
 * captured beforehand; the upload's own result is not passed on.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class InternalSignInProviderFinishCallback(
        private val resultApi: ResultAPI,
        private val playerInfo: AuthV4.PlayerInfo,
        private val apiName: String,
        private val listener: AuthV4.AuthV4SignInListener?
) : (ResultAPI) -> Unit {

    override fun invoke(result: ResultAPI) {
        AuthV4Impl.onSignInFinish(resultApi, playerInfo, apiName, listener)
    }
}
