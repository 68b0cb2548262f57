package com.galvivo.social

import kotlin.jvm.functions.Function0

/**
 * A callback that does nothing, for calls that take a no-argument function.
 */
object ProfileHiveNoOp : Function0<Unit> {
    override fun invoke() {
    }
}
