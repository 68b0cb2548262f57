/*
 * Keeps a process-wide first-in, first-out queue of purchase log requests, and rewrites the whole
 * queue into a property file after each change. The saved queue is read back once, when the object
 * is first initialized. Callers add entries with the public offer, which checks the URL and JSON,
 * appends the entry, saves the queue and starts the worker. The worker drains entries with peek
 * and poll and hands failures back through the list overload of offer. Every queue access
 * synchronizes on taskQueue, and reset drops both the in-memory queue and the file.
 */
package com.galvivo.iapv4

import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import org.json.JSONObject
import java.util.LinkedList

object IAPV4LogSender {
    private val taskQueue: LinkedList<IAPV4LogRequestData> = LinkedList()
    private val worker:IAPV4LogWorker
    private val property : Property

    init {
        LoggerImpl.d("[IAPV4LogSender] create IAPV4LogSender")
        worker = IAPV4LogWorker()
        property = Property("hiveiapv4log.dat").apply {
            isPrefixFileName = false
        }
        // Runs after worker and property are assigned because it reads through property; restored
        // entries are not sent until doWork is next called.
        readFile()
    }

    // Restores the pending queue persisted by writeFile()
    private fun readFile() {
        LoggerImpl.d("[IAPV4LogSender] readFile")
        val readValue = property.getValue("iapv4.purchase_log_data")
        var deserialize: LinkedList<IAPV4LogRequestData>? = null
        // A missing or blank stored value leaves the queue empty; a value that throws while
        // deserializing is only logged.
        if (readValue != null && !readValue.isBlank()) {
            try {
                val deserializeObj = Android.deserialize(readValue)
                if (deserializeObj is LinkedList<*>) {
                    @Suppress("UNCHECKED_CAST")
                    deserialize = deserializeObj as LinkedList<IAPV4LogRequestData>
                }

                if (deserialize != null) {
                    synchronized(taskQueue) {
                        // Clearing first means the restored list replaces, rather than extends,
                        // whatever is already queued.
                        taskQueue.clear()
                        for (i in deserialize) {
                            taskQueue.add(i)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private fun writeFile() {
        LoggerImpl.d("[IAPV4LogSender] writeFile")
        synchronized(taskQueue) {
            val serialize = Android.serialize(taskQueue)
            if (serialize != null && !serialize.isBlank()) {
                property.setValue("iapv4.purchase_log_data", serialize)
                property.writeProperties()
            }
        }
    }

    fun doWork() {
        worker.work()
    }

    fun offer(url: String, originalJson: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue? = null): Boolean {

        LoggerImpl.d("[IAPV4LogSender] offerTaskQueue url : $url")

        if (url.isBlank()) {
            LoggerImpl.w("[IAPV4LogSender] offerTaskQueue url is empty")
            return false
        }

        if (originalJson.isBlank()) {
            LoggerImpl.w("[IAPV4LogSender] offerTaskQueue originalJson is empty")
            return false
        }

        synchronized(taskQueue) {
            try {
                // Parsing also validates the text: anything that is not a JSON object throws, and
                // the method returns false without queuing it.
                val prettyJson = JSONObject(originalJson).toString(4)
                LoggerImpl.dL("[IAPV4LogSender] offerTaskQueue originalJson : \n$prettyJson")
                LoggerImpl.dR("[IAPV4LogSender] offerTaskQueue originalJson : \n")

                taskQueue.offer(IAPV4LogRequestData(url, originalJson, analyticsRevenue))
                writeFile()
            } catch (e: Exception) {
                return false
            }
        }

        // Runs outside the lock; work() does not start a second thread while one is already
        // draining.
        doWork()

        return true
    }

    /**
     * Appends failed entries at the tail and saves once for the whole batch; it does not call
     * doWork.
     */
    internal fun offer(list: ArrayList<IAPV4LogRequestData>) {
        LoggerImpl.d("[IAPV4LogSender] offer list")
        synchronized(taskQueue) {
            for (i in list)
                taskQueue.offer(i)

            writeFile()
        }
    }

    internal fun peek(): IAPV4LogRequestData? {
        LoggerImpl.d("[IAPV4LogSender] peekTaskQueue")
        synchronized(taskQueue) { return taskQueue.peek() }
    }

    /**
     * Saving on every removal means a polled entry is gone from the file before it has been sent.
     */
    internal fun poll(): IAPV4LogRequestData? {
        LoggerImpl.d("[IAPV4LogSender] pollTaskQueue")
        synchronized(taskQueue) {
            val poll = taskQueue.poll()
            writeFile()
            return poll
        }
    }

    fun reset() {
        LoggerImpl.d("[IAPV4LogSender] reset")

        synchronized(taskQueue) {
            taskQueue.clear()

            property.deletePropertyFile()
        }
    }
}
