package app.coroutine

/**
 * Child handle node whose childCancelled returns false for every cause.
 */
class NonCancellingChildHandle(
    parent: Job
) : ChildHandleNode(parent) {

    override fun childCancelled(cause: Throwable): Boolean {
        return false
    }

}
