/*
 * Runnable that passes a resolve-conflict result to its listener; ResolveConflictLogoutListener
 * runs it on the main thread.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

class ResolveConflictLogoutNotifier(val listener: AuthV4.AuthV4ResolveConflictListener, val result: ResultAPI) : Runnable {
    override fun run() {
        listener.onAuthV4ResolveConflict(result)
    }
}
