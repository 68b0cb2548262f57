/*
 * Runnable that hands a resolve-conflict result straight to its non-null listener, without logging
 * it.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

class ResolveConflictNotifierC(val listener: AuthV4.AuthV4ResolveConflictListener, val result: ResultAPI) : Runnable {
    override fun run() {
        listener.onAuthV4ResolveConflict(result)
    }
}
