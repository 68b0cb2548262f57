/*
 * After the sign-out caused by an invalid session, hands the sign-in listener the saved
 * invalid-session error and no player, ignoring the sign-out's own result.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class InternalSignInPlayerSignOutListener(
        private val listener: AuthV4.AuthV4SignInListener,
        private val resultApi: ResultAPI
) : AuthV4.AuthV4SignOutListener {

    override fun onAuthV4SignOut(resultApi: ResultAPI) {
        listener.onAuthV4SignIn(this.resultApi, null)
    }

}
