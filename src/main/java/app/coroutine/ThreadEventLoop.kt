/*
 * Event loop whose loopThread is the thread passed at construction.
 */
package app.coroutine

class ThreadEventLoop(@JvmField val thread: Thread) : EventLoopBase() {
    override fun loopThread(): Thread = thread
}
