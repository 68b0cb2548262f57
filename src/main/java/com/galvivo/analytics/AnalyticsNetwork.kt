/*
 * Builds and sends a binary concurrent-user report. CcuRequest packs a little-endian body of the
 * current epoch seconds, app index, vid, did, session id and play time, followed by a length byte
 * and the server id's UTF-8 bytes. concurrent sends this from a new thread and retries once
 * against the other CCU host after a 3xx to 5xx status or a timeout. The session id is companion
 * state shared by every CcuRequest and is set by the first one built.
 */
package com.galvivo.analytics

import android.os.SystemClock

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.galvivo.standalone.HiveLifecycle

import app.endpoint.EndpointResolver
import app.hive.NetworkSync
import app.hive.SessionTimes

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object AnalyticsNetwork {

    class CcuRequest(var playTime: Long) {

        val request: Request = Request(EndpointResolver.CcuHosts.ccuPath, Request.HttpMethod.POST, readTimeoutSeconds = 15, connectTimeoutSeconds = 15)

        init {
            // The synced session time is advanced by the elapsed time since the sync. Without a
            // start timestamp, the device's current time is used.
            val curMillis: Long = SessionTimes.startTimestamp?.time?.plus((SystemClock.elapsedRealtime() - SessionTimes.startMillis))
                    ?: Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).timeInMillis

            val epochTime: Long = Date(curMillis).time / 1000L // milliseconds > seconds
            // The first report's epoch second becomes the session id, and later reports in the
            // process reuse it.
            if (sessionId == 0L) {
                sessionId = epochTime
            }

            val account = HiveLifecycle.account
            val ver: Long = Configuration.appindex.toLong()
            val serverId: String = Configuration.serverId
            // six longs, one length byte, then the server id bytes
            val length = 8 + 8 + 8 + 8 + 8 + 8 + 1 + serverId.length

            val buffer = ByteBuffer.allocate(length).apply {
                order(ByteOrder.LITTLE_ENDIAN)
                putLong(epochTime)
                putLong(ver)
                // A missing vid or did is sent as 0.
                putLong(account.vid?.toLong() ?: 0L)
                putLong(account.did?.toLong() ?: 0L)
                putLong(sessionId)
                putLong(playTime)
                val last = serverId.length.toByte()
                put(last)
                if (!serverId.isBlank()) {
                    put(serverId.toByteArray(Charsets.UTF_8))
                }
            }

            request.url = EndpointResolver.CcuHosts.ccuPath
            request.contentType = Request.ContentType.OCTET_STREAM
            // Content-Length matches the allocated buffer size.
            request.header["Content-Length"] = length.toString()
            request.body = buffer.array()
        }

        companion object {
            private var sessionId = 0L
        }
    }

    fun concurrent(playTime: Long, callback: (response: Response) -> Unit) {
        val ccuRequest = CcuRequest(playTime)
        val run = Runnable {
            var syncResponse = NetworkSync.performRequest(ccuRequest.request)

            var fallback = false
            // The status is bucketed by its hundreds digit, so 503 gives 5 and 200 gives 2, which
            // leaves fallback false.
            when (syncResponse.httpStatusCode.div(100)) {
                3 -> {
                    fallback = true
                }

                4 -> {
                    fallback = true
                }

                5 -> {
                    fallback = true
                }
            }

            var isTimeout: Boolean = (syncResponse.result.code == Result.ResultCode.Timeout)
            // Retry once on the fallback host after an error status or a timeout
            if (fallback || isTimeout) {
                // The fallback host is told why through this header, and an HTTP status takes
                // precedence over a timeout.
                ccuRequest.request.apply {
                    when {
                        fallback -> {
                            header["X-Ccu-Active-Status"] = syncResponse.httpStatusCode.toString()
                        }

                        isTimeout -> {
                            header["X-Ccu-Active-Status"] = "timeout"
                        }
                    }
                    url = EndpointResolver.OtherCcuHosts.ccuPath
                }
                syncResponse = NetworkSync.performRequest(ccuRequest.request)
            }

            // The callback gets the fallback response when a retry happened, otherwise the first
            // one, and it runs on the worker thread, not the caller's.
            callback(syncResponse)
        }

        Thread(run).start()
    }
}
