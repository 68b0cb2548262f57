/*
 * Receives the gamer-id dialog's outcome. It either resumes provider sign-in through AuthV4Impl
 * with the token kept on GamerIdActivityLifecycle, or reports the failure to the sign-in listener.
 */
package com.galvivo.authv4

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

internal class GamerIdDialogListener(
    val provider: AuthV4ProviderAdapter,
    val outer: GamerIdActivityLifecycle,
    val fApiName: String,
    val listener: AuthV4.AuthV4SignInListener,
    val activity: Activity,
) : AuthV4GamerIdDialog.DismissListener {
    /**
     * A success continues sign-in with the chosen player and the stored token. Any other result
     * finishes sign-in with no player.
     */
    override fun onDismiss(resultAPI: ResultAPI, player: String) {
        // A new ResultAPI with the same error code, code and message is handed on, not the
        // dialog's own instance.
        val copyResultAPI = ResultAPI(resultAPI.errorCode, resultAPI.code, resultAPI.message)
        if (resultAPI.isSuccess) {
            AuthV4Impl.internalSignInProvider(provider, outer.providerUserToken, fApiName, player, listener)
        } else {
            AuthV4Impl.onSignInFinish(copyResultAPI, null, fApiName, listener)
        }

        // Closes the hosting activity on both paths.
        activity.finish()
    }
}
