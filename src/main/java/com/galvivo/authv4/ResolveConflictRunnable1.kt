/*
 * Runnable that delivers its stored result to the resolve-conflict listener on whichever thread
 * runs it.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

class ResolveConflictRunnable1(private val listener: AuthV4.AuthV4ResolveConflictListener, private val result: ResultAPI) : Runnable {
    override fun run() {
        listener.onAuthV4ResolveConflict(result)
    }
}
