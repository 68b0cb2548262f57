/*
 * Zero-argument callback handed to AuthV4Impl.checkGDPRAgreement. When invoked, it posts a
 * SignInResultRunnable carrying the captured name, result, listener and player.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

/**
 * Continuation after the GDPR check. It moves the final sign-in callback onto the main looper.
 */
internal class SignInGdprCheckCallback(
    val fApiName: String,
    val result: ResultAPI,
    val listener: AuthV4.AuthV4SignInListener?,
    val playerInfo: AuthV4.PlayerInfo
) : Function0<Unit> {
    override fun invoke() {
        AuthV4Impl.mainLooperHandler.post(SignInResultRunnable(fApiName, result, listener, playerInfo))
    }
}
