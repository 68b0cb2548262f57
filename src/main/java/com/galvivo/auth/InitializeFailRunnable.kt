/*
 * Passes a failed initialization result to the internal initialize listener, if one is set, with
 * no init result.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI

internal class InitializeFailRunnable(
    private val resultAPI: ResultAPI
): Runnable{
    override fun run() {
        AuthImpl.internalAuthInitializeListener?.onAuthInitialize(resultAPI,  null)
    }

}
