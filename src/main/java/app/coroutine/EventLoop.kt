/*
 * Keeps a first-in first-out queue of dispatched tasks in a power-of-two ring buffer, alongside a
 * packed use counter. enqueueTask appends a task and grows the buffer as soon as it fills, and
 * processNextTask pops and runs one task, so head equal to tail always means empty. Unconfined
 * uses are counted above bit 32 and other uses below it. If a non-unconfined use was ever counted,
 * dropping the count to zero or less calls shutdown.
 */
package app.coroutine

import app.coroutine.internal.TaskRingBuffer
import kotlinx.coroutines.CoroutineDispatcher

abstract class EventLoop : CoroutineDispatcher() {
    /**
     * Счетчик использований цикла событий.
     */
    @JvmField
    var useCount = 0L

    @JvmField
    var shutdownRequested = false

    @JvmField
    var taskQueue: TaskRingBuffer<DispatchedTask<*>>? = null

    fun enqueueTask(task: DispatchedTask<*>) {
        var queue = taskQueue
        if (queue == null) {
            queue = TaskRingBuffer()
            taskQueue = queue
        }

        val elements = queue.elements
        val tail = queue.tail
        // Masking with size-1 wraps the index, which relies on the capacity being a power of two.
        elements[tail] = task
        val newTail = (tail + 1) and (elements.size - 1)
        queue.tail = newTail
        val head = queue.head
        if (newTail == head) {
            // Очередь заполнена: ёмкость удваивается, элементы переносятся начиная с head.
            val size = elements.size
            val grown = arrayOfNulls<Any>(size shl 1)
            elements.copyInto(grown, startIndex = head)
            val current = queue.elements
            val currentHead = queue.head
            // Example: with size 4 and head 2, slots 2-3 land at 0-1 and slots 0-1 at 2-3, then
            // head becomes 0 and tail 4.
            current.copyInto(grown, destinationOffset = current.size - currentHead, endIndex = currentHead)
            queue.elements = grown
            queue.head = 0
            queue.tail = size
        }
    }

    /**
     * Извлечение первой задачи из очереди и её выполнение.
     * @return [true], если задача была выполнена. Иначе [false].
     */
    fun processNextTask(): Boolean {
        val queue = taskQueue ?: return false
        val head = queue.head
        var task: DispatchedTask<*>? = null
        if (head != queue.tail) {
            val elements = queue.elements
            val element = elements[head]
            // Clearing the slot drops the buffer's reference to the task.
            elements[head] = null
            queue.head = (head + 1) and (elements.size - 1)
            task = element as DispatchedTask<*>
        }
        if (task != null) {
            task.run()
            return true
        }
        return false
    }

    fun incrementUseCount(unconfined: Boolean) {
        useCount += useCountDelta(unconfined)
        if (!unconfined) {
            shutdownRequested = true
        }
    }

    fun decrementUseCount(unconfined: Boolean) {
        useCount -= useCountDelta(unconfined)
        if (useCount > 0) return
        if (shutdownRequested) {
            shutdown()
        }
    }

    open fun shutdown() {}

    fun isUnconfinedLoopActive(): Boolean {
        // Example: two unconfined uses and three others give 2·2^32+3, which is at least 2^32.
        return useCount >= useCountDelta(true)
    }

    fun useCountDelta(unconfined: Boolean): Long =
        if (unconfined) (1L shl 32) else 1L
}
