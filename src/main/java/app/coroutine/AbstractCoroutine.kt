/*
 * Runs a coroutine as its own job and continuation: a resumption becomes a completion attempt
 * through makeCompleting, and the job's completion is routed to overridable hooks. Subclasses
 * override onStart, onCompleted, onCancelled and afterResume rather than the final internal
 * callbacks, which only forward to them. The context it exposes contains this job, so work
 * launched from it sees it as the Job element.
 */
package app.coroutine

import b.a.a.a.y0.m.k1.c
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

/**
 * Base class of a coroutine that is a job and its own [Continuation].
 *
 * @param callerContext context the coroutine was started from.
 * @param active whether the job starts active.
 */
abstract class AbstractCoroutine<in T>(
    @JvmField val callerContext: CoroutineContext,
    active: Boolean
) : JobSupport(active), Job, Continuation<T>, CoroutineScope {
    /**
     * Adding this replaces any Job from callerContext under the same key, so context[Job] is this
     * coroutine.
     */
    final override val context: CoroutineContext = callerContext + this
    override val coroutineContext: CoroutineContext get() = context

    override fun cancellationExceptionMessage(): String = "${javaClass.simpleName} was cancelled"

    final override fun resumeWith(result: Result<T>) {
        val state = makeCompleting(c.M0(result, null))
        // A completion still waiting for children returns here without calling afterResume.
        if (state === COMPLETING_WAITING_CHILDREN) return
        afterResume(state)
    }

    override fun nameString(): String {
        val debug = DebugFlags.enabled
        return super.nameString()
    }

    final override fun onCompletionInternal(state: Any?) {
        // Exceptional final states go to onCancelled, and all others go to onCompleted.
        if (state is CompletedExceptionally) {
            val cause = state.cause
            state.getHandled()
            onCancelled()
        } else {
            onCompleted()
        }
    }

    final override fun onStartInternal() {
        onStart()
    }

    /**
     * Handles the state reached after [resumeWith].
     */
    open fun afterResume(state: Any?) {
        afterCompletion(state)
    }

    /**
     * Attaches this job to the [Job] of [callerContext].
     */
    fun cancelParentJob() {
        attachParent(callerContext[Job])
    }

    /**
     * Invoked when the job is completed exceptionally.
     */
    open fun onCancelled() {}

    /**
     * Invoked when the job is completed normally.
     */
    open fun onCompleted() {}

    /**
     * Invoked when the job starts.
     */
    open fun onStart() {}

    override val isActive: Boolean
        get() = super.isActive

    final override fun handleInternalException(exception: Throwable) {
        c.H(context, exception)
    }
}
