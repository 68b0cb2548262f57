/*
 * Sends a ProtocolRequest over the network, either on the calling thread or on a background
 * thread, with two fallbacks. sendWithRetry starts the request on one HandlerThread, posts the
 * same request 5000 ms later on a second one, and then picks one of their responses.
 * requestWithMirror calls sendWithRetry and, on failure, sends once more to a resolved mirror URL.
 * execute, requestAsync and requestAsyncDefault build the request, pass the chosen response to its
 * onResponse, and then return the same request object or hand it to a callback. The put methods
 * fill in that object beforehand.
 */
package com.prilerex.hiveprotocol

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.widget.Toast
import app.hive.NetworkSync
import app.hive.RequestKey
import app.endpoint.EndpointResolver
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import lib.util.putJsonParam
import lib.util.putJsonParamByName

/**
 * createT is called once, at construction. Every send and put method on this instance reads and
 * mutates the request it returns.
 */
class Protocol<T : ProtocolRequest>(createT: () -> T) {

    /**
     * When false, sendWithRetry makes one direct call and starts no helper threads.
     */
    var retryEnabled = true
    var request = createT()

    /**
     * retry 지원 용 Dual Handler (A는 즉시, B는 5초 후 요청 보내고 둘 중 먼저 끝난 쪽의 응답 수집)
     * **/
    inner class RetryThread(name : String) : HandlerThread(name) {
        // Written by the task running on this thread, and read by sendWithRetry only after joining
        // the thread.
        var response:Response? = null
        var handler:Handler? = null
    }

    class RetryTaskA(private val thread: Protocol<*>.RetryThread, private val request: Request, private val other : Protocol<*>.RetryThread) : Runnable {
        /**
         * Whichever task finishes first quits both loopers. Quitting B's looper drops B's
         * still-pending delayed message, so B only sends if A is still running after 5000 ms.
         */
        override fun run() {
            thread.response = NetworkSync.performRequest(request)
            other.quit()
            thread.quit()
        }
    }

    class RetryTaskB(private val thread: Protocol<*>.RetryThread, private val request: Request, private val other : Protocol<*>.RetryThread) : Runnable {
        /**
         * Same steps as RetryTaskA. If B finishes first it quits A's looper, but A's in-flight
         * call still runs to the end before A's thread exits.
         */
        override fun run() {
            thread.response = NetworkSync.performRequest(request)
            other.quit()
            thread.quit()
        }
    }

    /**
     * Blocks the caller until both helper threads have ended. Once B has started, that means
     * waiting for both network calls.
     */
    fun sendWithRetry(coreRequest: Request): Response {

        if (!retryEnabled){
            return NetworkSync.performRequest(coreRequest)
        }

        val threadA = RetryThread("httpRetryThread_${hashCode()}-A")
        val threadB = RetryThread("httpRetryThread_${hashCode()}-B")
        threadA.isDaemon  = true
        threadB.isDaemon  = true

        // Request Retry Thread
        runCatching {
            threadA.start()
            threadB.start()
            // A new RetryThread has no handler, so one is built here on its looper; getLooper
            // waits until the thread's looper exists.
            var handlerA = threadA.handler
            if ( handlerA == null){
                handlerA = Handler(threadA.looper)
                threadA.handler = handlerA
            }
            var handlerB = threadB.handler
            if ( handlerB == null){
                handlerB = Handler(threadB.looper)
                threadB.handler = handlerB
            }

            // A failed post is only logged, and the method goes on to the delayed post and the
            // joins.
            if (!handlerA.post(RetryTaskA(threadA, coreRequest, threadB))){
                Logger.log(Logger.LogType.Warning,"HiveProtocol", "[HiveProtocol] retryNetwork A handler post failed.")
            }
            // For example, if A's call takes 8 s, B sends at 5 s and both responses may be set. If
            // A returns at 2 s, B's message is discarded unsent.
            if (!handlerB.postDelayed(RetryTaskB(threadB, coreRequest, threadA), 5000)){
                Logger.log(Logger.LogType.Warning,"HiveProtocol", "[HiveProtocol] retryNetwork B handler postDelayed failed.")
            }

            // 두 스레드가 종료될 때까지 대기
            runCatching{threadA.join()}
            // B is joined in its own runCatching, so an interrupted join on A does not skip
            // waiting on B.
            runCatching{threadB.join()}

        }.onFailure {
            Logger.log(Logger.LogType.Warning, "HiveProtocol", "[HiveProtocol] retryNetwork Exception: $it")
        }

        // The threads have normally ended by this point; these interrupts only matter when the
        // block above exited early through an exception.
        runCatching{threadA.interrupt()}
        runCatching{threadB.interrupt()}

        // A's response wins over B's when both are set, unless only B's succeeded. If neither task
        // stored one, the caller gets a Failed result instead of null.
        val httpResponse = threadA.response?.takeIf { it.isSuccess || threadB.response?.isSuccess != true }
            ?: threadB.response
            ?: Response(request = coreRequest, result = Result(Result.ResultCode.Failed))

        // For example, if A failed and B never ran, B's response is null, so the takeIf keeps A's
        // failed response rather than the Failed fallback.
        return httpResponse
    }

    /** Mirror URL 동작
     * 첫 요청이 실패하면 미러 URL로 다시 요청
     * **/
    fun requestWithMirror(coreRequest: Request): Response {
        val httpResponse = sendWithRetry(coreRequest)
        if(httpResponse.isSuccess) return httpResponse
        // At most two rounds are made: the original URL, then one mirror. A null from the resolver
        // returns the first failed response unchanged.
        val mirrorUrl = EndpointResolver.resolveEndpoint(coreRequest.url) ?: return httpResponse
        // This overwrites the url on the caller's Request, so the mirror stays on that object. The
        // subclass buildRequest methods reset the url on their next build.
        coreRequest.url = mirrorUrl
        Logger.log(Logger.LogType.Error, "HiveProtocol", "\n[HiveProtocol] Mirror Url: $mirrorUrl")
        // Posted to the main looper because this method may be running on a helper thread. The
        // toast only appears when logging is enabled.
        if(Logger.loggingEnabled) Handler(Looper.getMainLooper()).post(MirrorUrlToast(mirrorUrl))
        return sendWithRetry(coreRequest)
    }

    /**
     * 메인 스레드에서 미러 URL 토스트 메시지를 표시할 때 사용하는 클래스
     */
    class MirrorUrlToast(private val url: String) : Runnable {
        override fun run() {
            // Shows the toast with the context stored by HiveCoreInitProvider, so no context is
            // needed from the caller.
            Toast.makeText(HiveCoreInitProvider.initContext, "[HIVEProtocol] Mirror Url: $url", Toast.LENGTH_LONG).show()
        }
    }

    /** Protocol Method **/
    fun execute(): T {
        // Runs on the calling thread and blocks through the retry race and any mirror attempt, so
        // calling it on the main thread stalls the UI for that whole time.
        request.onResponse(requestWithMirror(request.buildRequest()))
        return request
    }

    /**
     * The put methods return this so calls can be chained before sending. putHeader writes
     * straight into the Request header, while the two param methods write into jsonData, which
     * buildRequest serializes.
     */
    fun putHeader(key: RequestKey, value: String): Protocol<T> {
        request.request.header.put(key.keyValue, value)
        return this
    }
    fun putParam(key: RequestKey, value: Any?): Protocol<T> {
        request.jsonData.putJsonParam(key, value)
        return this
    }
    fun putParamByName(name: String, value: Any?): Protocol<T> {
        request.jsonData.putJsonParamByName(name, value)
        return this
    }
    fun requestAsync(requestType: Int, additionalData: String, callback: (T) -> Unit) {
        // Each call starts its own daemon thread. The posted task quits that thread after the
        // callback, so the thread serves exactly one request.
        val requestThread = HandlerThread("ProtocolRequestThread_${hashCode()}")
        requestThread.isDaemon  = true
        requestThread.start()
        Handler(requestThread.looper).post(TypedRequestCallbackTask(callback, this, requestType, additionalData, requestThread))
    }
    class TypedRequestCallbackTask<T : ProtocolRequest>(private val callback: (T) -> Unit, private val protocol: Protocol<T>, private val requestType: Int, private val additionalData: String, private val thread: HandlerThread) : Runnable {
        override fun run() {
            // Uses buildRequestWithType; the base ProtocolRequest version ignores requestType and
            // additionalData unless a subclass overrides it.
            protocol.request.onResponse(protocol.requestWithMirror(protocol.request.buildRequestWithType(requestType, additionalData)))
            // The callback runs on this request thread, not the main thread, and receives the
            // request object whose onResponse has just run.
            callback(protocol.request)
            thread.quit()
        }
    }
    /**
     * Same as requestAsync but builds with buildRequest. Both async paths mutate this instance's
     * single request, so overlapping calls on one Protocol share it.
     */
    fun requestAsyncDefault(callback: (T) -> Unit) {
        val requestThread = HandlerThread("ProtocolRequestThread_${hashCode()}")
        requestThread.isDaemon  = true
        requestThread.start()
        Handler(requestThread.looper).post(RequestCallbackTask(callback, this, requestThread))
    }
    class RequestCallbackTask<T : ProtocolRequest>(private val callback: (T) -> Unit, private val protocol: Protocol<T>, private val thread : HandlerThread) : Runnable {
        override fun run() {
            protocol.request.onResponse(protocol.requestWithMirror(protocol.request.buildRequest()))
            callback(protocol.request)
            thread.quit()
        }
    }

    override fun toString(): String {
        return request.toString()
    }
}
