/*
 * Drains the loader's task queue on a background thread. Each request is answered from the cache
 * or fetched with Network.sync, and its listener is then told of completion or failure. Uncached
 * requests that come up while the loader reports a delay are set aside and put back on the queue
 * once the drain ends.
 */
package com.galvivo.ui.cache

import com.galvivo.ui.Logger

class HiveResourceWorker(private val loader: HiveResourceLoader) {

    /**
     * Guards work(): while a drain thread is still running, no second one is started.
     */
    private var isIdle = true
    val _hash = hashCode() // for printing log

    fun work() {
        if(!isIdle) return
        isIdle = false
        Logger.dL("[HiveResourceWorker]($_hash) worker state: working")

        Thread {
            val delayedUrlList = ArrayList<HiveResourceRequestData>()
            while(loader.peekTaskQueue() != null) {
                // Peek and poll are separate calls, so the queue can empty in between; a null poll
                // just loops back to the peek check.
                val urlData = loader.pollTaskQueue() ?: continue
                val cached = loader.readCache(urlData.url)
                if(cached == null) {
                    if(loader.isDelayed()) {
                        delayedUrlList.add(urlData)
                        continue
                    }
                }

                // 1. Already cached
                if(cached != null) {
                    Logger.vL("[HiveResourceWorker]($_hash) cache data exist: ${urlData.url}")
                    if(urlData.listener != null) {
                        // Callbacks run on the request's handler, not on this worker thread. That
                        // handler is the main looper unless the request supplied another.
                        urlData.handler.post {
                            Logger.vL("[HiveResourceWorker]($_hash) onLoadingComplete: ${urlData.url}")
                            urlData.listener.onLoadingComplete(urlData.url, cached)
                        }
                    }
                }

                // 2. Not exist cache -> need get network
                else {
                    val res = Network.sync(
                        Request(
                            url = urlData.url,
                            method = Request.MethodType.GET
                        )
                    )

                    val content = res.content
                    val message = res.result.message
                    // An empty body counts as a failure, so empty content is never written to the
                    // cache.
                    if(res.result.isSuccess && content != null && content.isNotEmpty()) {
                        loader.writeCache(urlData.url, content)
                        if(urlData.listener != null) {
                            urlData.handler.post {
                                Logger.vL("[HiveResourceWorker]($_hash) onLoadingComplete: ${urlData.url}")
                                urlData.listener.onLoadingComplete(urlData.url, content)
                            }
                        }
                    }
                    // 3. Failed
                    else {
                        if(urlData.listener != null) {
                            urlData.handler.post {
                                Logger.wL("[HiveResourceWorker]($_hash) onLoadingFailed: $message, url: ${urlData.url}")
                                urlData.listener.onLoadingFailed(urlData.url, message)
                            }
                        }
                    }
                }
            }

            // The held requests are re-queued only after the loop ends. Otherwise the peek loop
            // would keep taking them back for as long as the delay lasts.
            if (delayedUrlList.isEmpty().not()) {
                delayedUrlList.forEach {
                    loader.offerTaskQueue(it)
                }
            }

            // This is cleared only after re-queueing, so the next work() call starts a fresh drain
            // that can retry the held requests.
            isIdle = true
            Logger.dL("[HiveResourceWorker]($_hash) worker state: idle")
        }.start()
    }
}
