/*
 * Ends a sign-out with a sign-in callback: whatever the sign-out result, the sign-in listener
 * receives the stored resultApi and no player info.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.ResultAPI

class SignInGuestSignOutListener(private val listener: AuthV4SignInListener,
                                 private val resultApi: ResultAPI): AuthV4SignOutListener {
    override fun onAuthV4SignOut(result: ResultAPI) {
        listener.onAuthV4SignIn(resultApi, null)
    }
}
