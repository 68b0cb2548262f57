/*
 * Reports a failed setup to the internal setup listener, if one is set, with no auto sign-in, no
 * did and no provider types.
 */
package com.galvivo.authv4

import com.galvivo.ResultAPI

class OnSetupFailRunnable internal constructor(private val resultApi: ResultAPI) : Runnable {

    override fun run() {
        AuthV4Impl.internalAuthV4SetupListener?.onAuthV4Setup(resultApi, false, null, null)
    }

}
