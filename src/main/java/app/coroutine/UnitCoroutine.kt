/*
 * Unit-result coroutine that hands each job exception with its context to c.H and returns true.
 */
package app.coroutine

import b.a.a.a.y0.m.k1.c
import kotlin.coroutines.CoroutineContext

open class UnitCoroutine(
    callerContext: CoroutineContext,
    active: Boolean
) : AbstractCoroutine<Unit>(callerContext, active) {
    override fun handleJobException(exception: Throwable): Boolean {
        c.H(context, exception)
        return true
    }
}
