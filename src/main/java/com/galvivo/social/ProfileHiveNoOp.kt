/*
 * A shared callback that takes no arguments and does nothing, usable wherever a Function0<Unit> is
 * required but no action is wanted.
 */
package com.galvivo.social


object ProfileHiveNoOp : Function0<Unit> {
    override fun invoke() {
    }
}
