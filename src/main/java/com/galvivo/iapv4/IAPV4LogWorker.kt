/*
 * Drains IAPV4LogSender's queue on a background thread, posting each entry's JSON to its URL and
 * collecting entries whose send or analytics step fails. work is synchronized and guarded by
 * isIdle, so only one drain thread is started at a time; the thread resets the flag when it
 * finishes. Failed entries are handed back to the sender in one batch once the queue is empty.
 */
package com.galvivo.iapv4

import app.hive.NetworkSync
import com.prilerex.hivecore.Request
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONObject

internal class IAPV4LogWorker {
    private var isIdle = true
    private val hashCode = hashCode()

    @Synchronized
    fun work() {
        if (!isIdle) {
            LoggerImpl.d("[IAPV4LogWorker]($hashCode) is working")

            return
        }

        LoggerImpl.v("[IAPV4LogWorker]($hashCode) work!")
        isIdle = false

        Thread {
            val failList = arrayListOf<IAPV4LogRequestData>()

            while (IAPV4LogSender.peek() != null) {
                val poll = IAPV4LogSender.poll()

                if (poll == null)
                    continue

                val response = NetworkSync.performRequest(Request(poll.url, poll.originalJson.toByteArray(Charsets.UTF_8)))
                try {
                    // A missing body, a body that is not JSON or an absent integer result field
                    // all throw and count as failures.
                    val responseBody = response.content?.let { String(it, Charsets.UTF_8) } ?: throw Exception()
                    val logResult = JSONObject(responseBody)
                    val result = logResult.getInt("result")

                    if (!IAPV4Network.sendAnalyticsRevenue(result, poll.analyticsRevenue))
                        failList.add(poll)

                } catch (e: Exception) {
                    failList.add(poll)
                }
            }

            // Failed entries go back into the queue for a later attempt
            if (!failList.isEmpty())
                IAPV4LogSender.offer(failList)

            isIdle = true
        }.start()
    }
}
