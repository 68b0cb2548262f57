/*
 * Caches byte arrays under the SHA-256 hex of their URL, first in an in-memory LRU capped at one
 * eighth of the maximum heap, then as files in a directory under the app cache dir. Reads check
 * memory and then disk, and a disk hit is copied into memory. Load requests become
 * HiveResourceRequestData entries in a deque that workers reach through the internal offer, peek
 * and poll methods. The public entry points, access counting, cache writes and disk eviction all
 * run as posts to one HandlerThread, while readCache itself runs on the caller's thread. delayed()
 * holds back doWork until every pending delay has expired.
 */
package com.galvivo.ui.cache

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.LruCache
import com.galvivo.ui.Configuration
import com.galvivo.ui.Logger
import java.io.File
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.LinkedList

/**
 * HiveResourceLoader
 *
 * 메모리 캐시, 디스크 캐시 순으로 찾고 없으면 작업 큐에 요청을 넣는 리소스 로더
 */
object HiveResourceLoader {

    /**
     * 요청을 작업 큐에 넣는 방식
     *
     */
    enum class Offer {
        /**
         * First is posted at the front of the loader's message queue and placed at the head of the
         * deque; OfferWork appends and wakes the workers; OfferOnly appends without waking them,
         * so it waits for a later doWork.
         */
        First,
        OfferWork,
        OfferOnly,
    }

    private val AVAILABLE_THREAD_COUNT = Runtime.getRuntime().availableProcessors()
    /**
     * Computed as a Long and narrowed with toInt at the memory cache; for example, a 256 MB heap
     * gives 33554432 bytes.
     */
    private val MEMORY_CACHE_MAX_SIZE = Runtime.getRuntime().maxMemory() / 8 // 1/8 of max memory
    /**
     * Eviction starts once the tracked size exceeds 536870912 bytes and stops below 60% of it.
     */
    private const val DISK_CACHE_MAX_SIZE = 1024 * 1024 * 512L  /* 512mb max */
    private val DISK_CACHE_PATH = Configuration.resourceContext?.cacheDir?.path + "/hiveresourceloader"

    init {
        Logger.iL("""
            
            [HiveResourceLoader] Created.
            Available Thread Count: $AVAILABLE_THREAD_COUNT
            / Memory Cache Available: ${MEMORY_CACHE_MAX_SIZE / 1024 / 1024} MB
            
        """.trimIndent())
    }

    private val memoryCache = HiveLruCache(MEMORY_CACHE_MAX_SIZE.toInt())
    private val diskCacheDir = File(DISK_CACHE_PATH)
    private var diskCacheSize = 0L /* Bytes */
    /**
     * Keys are hashed file names. Because sortedBy is stable, files with equal counts are evicted
     * in this map's insertion order.
     */
    private val diskCacheAccessCount = LinkedHashMap<String, Int>() // 캐시를 읽을 때마다 접근 횟수 증가, 적게 읽힌 파일부터 삭제
    private val loader = HandlerThread("HiveResourceLoader")
    /**
     * One worker per available processor, each given this loader.
     */
    private val workers = Array(AVAILABLE_THREAD_COUNT) { HiveResourceWorker(this) }
    private var isDelayed = false
    private var delayCount = 0

    private val taskQueue = LinkedList<HiveResourceRequestData>()

    class HiveLruCache(maxSize: Int) : LruCache<String, ByteArray>(maxSize) {
        // Returning the byte length makes the LruCache limit a byte budget rather than an entry
        // count.
        public override fun sizeOf(key: String, value: ByteArray): Int {
            return value.size
        }
    }

    /**
     * Runs after every property above is set, so diskCacheSize can register each file already on
     * disk with a count of zero. The loader thread starts last, before any Handler is built on its
     * looper.
     */
    init {
        try {
            if (diskCacheDir.exists().not()) {
                diskCacheDir.mkdirs()
            } else {
                diskCacheSize = diskCacheSize(diskCacheDir)
            }
            Logger.iL("[HiveResourceLoader] Make disk cache dir success: $DISK_CACHE_PATH")
        } catch (e: Exception) {
            Logger.eL("[HiveResourceLoader] Make disk cache dir failed: $e")
        }
        loader.start()
    }

    fun loadResourceFirst(url: String, listener: HiveResourceLoadingListener?, handler: Handler = Handler(Looper.getMainLooper())) {
        offerTaskQueue(Offer.First, url, listener, handler)
    }

    fun loadResource(url: String, listener: HiveResourceLoadingListener?, handler: Handler = Handler(Looper.getMainLooper())) {
        offerTaskQueue(Offer.OfferWork, url, listener, handler)
    }

    /**
     * Each branch builds and queues the request on the loader thread, so these paths touch the
     * deque from that thread only. A blank URL is reported through the caller's handler after a
     * hop through the loader thread, so the failure arrives asynchronously like other results.
     */
    private fun offerTaskQueue(offer: Offer = Offer.OfferWork, url: String, listener: HiveResourceLoadingListener?, handler: Handler = Handler(Looper.getMainLooper())) {
        if (url.isBlank()) {
            Handler(loader.looper).post {
                handler.post {
                    listener?.onLoadingFailed(url, "loadImage url is empty")
                    Logger.wL("[HiveResourceLoader] loadImage url is empty")
                }
            }
            return
        }

        if (offer == Offer.First) {
            // Jumps ahead of both pending loader messages and requests already in the deque.
            Handler(loader.looper).postAtFrontOfQueue {
                Logger.iL("[HiveResourceLoader] loadImage first: $url")
                val requestData = HiveResourceRequestData(handler, url, listener)
                taskQueue.offerFirst(requestData)
                doWork()
            }
        } else if (offer == Offer.OfferWork) {
            Handler(loader.looper).post {
                Logger.vL("[HiveResourceLoader] loadImage: $url")
                val requestData = HiveResourceRequestData(handler, url, listener)
                offerTaskQueue(requestData)
                doWork()
            }
        } else {
            Handler(loader.looper).post {
                Logger.vL("[HiveResourceLoader] loadImage OfferOnly: $url")
                val requestData = HiveResourceRequestData(handler, url, listener)
                offerTaskQueue(requestData)
            }
        }
    }


    internal fun offerTaskQueue(requestData: HiveResourceRequestData) {
        taskQueue.offer(requestData)
    }
    internal fun peekTaskQueue() = taskQueue.peek()
    internal fun pollTaskQueue() = taskQueue.poll()
    private fun doWork() {
        workers.forEach { it.work() }
    }

    /**
     * Returns cached bytes synchronously. On a miss it queues an OfferOnly request with no
     * listener and returns null.
     */
    fun loadResourceImmediately(url: String): ByteArray? {
        val data = readCache(url)
        if (data == null) {
            offerTaskQueue(Offer.OfferOnly, url, null)
        }
        return data
    }

    internal fun readCache(url: String): ByteArray? {
        if (url.isBlank()) return null
        val hashUrl = makeToSHA256(url)
        // makeToSHA256 returns null only when hashing throws.
        if (hashUrl == null || hashUrl.isBlank()) {
            Logger.wL("[HiveResourceLoader] readDiskCache invaild hash string: $hashUrl")
            return null
        }

        // Access Count
        Handler(loader.looper).post {
            // Counted on the loader thread even for misses, so a hash with no file can enter the
            // map; eviction skips it because the file does not exist.
            diskCacheAccessCount[hashUrl] = (diskCacheAccessCount[hashUrl] ?: 0) + 1
        }

        // Both the memory and the disk lookup run on the caller's thread.
        return readMemoryCache(hashUrl) ?: readDiskCache(hashUrl, url)
    }

    internal fun writeCache(url: String, data: ByteArray?) {
        // The write is asynchronous; memory and disk entries share the same hashed key.
        Handler(loader.looper).post {
            if (url.isBlank().not() && data != null) {
                val hashUrl = makeToSHA256(url)
                if (hashUrl == null || hashUrl.isBlank()) {
                    Logger.wL("[HiveResourceLoader] writeDiskCache invaild hash string: $hashUrl")
                } else {
                    writeMemoryCache(hashUrl, data)
                    writeDiskCache(url, hashUrl, data)
                }
            }
        }
    }

    private fun readMemoryCache(hashUrl: String): ByteArray? {
        return if (memoryCache.get(hashUrl) != null) memoryCache.get(hashUrl) else null
    }

    private fun writeMemoryCache(hashUrl: String, data: ByteArray) {
        memoryCache.put(hashUrl, data)
    }

    private fun readDiskCache(hashUrl: String, url: String): ByteArray? {
        var result: ByteArray?

        File("$DISK_CACHE_PATH/$hashUrl").apply {
            if (exists().not()) {
                Logger.dL("[HiveResourceLoader] not found disk cache file (not exception) : $url")
                return null
            } else {
                try {
                    result = readBytes()
                    // Promotes a disk hit into memory so the next read avoids file I/O.
                    writeMemoryCache(hashUrl, result!!)
                } catch (e: Exception) {
                    result = null
                    Logger.wL("[HiveResourceLoader] read file failed: $e")
                }
            }
        }
        return result
    }

    private fun writeDiskCache(url: String, hashUrl: String, data: ByteArray) {
        File("$DISK_CACHE_PATH/$hashUrl").apply {
            try {
                if (parentFile?.exists() == false) {
                    parentFile?.mkdirs()
                }
                if (exists().not()) {
                    createNewFile()
                }
            } catch (e: Exception) {
                Logger.wL("[HiveResourceLoader] create file failed: $e")
                return
            }

            // The check runs before this write's size is added, so the total can pass the cap by
            // one entry before eviction starts.
            if (diskCacheSize > DISK_CACHE_MAX_SIZE) {
                diskCacheRecycle()
            }

            try {
                writeBytes(data)
                diskCacheSize += data.size
                Logger.dL("[HiveResourceLoader] write file cached: $url")
            } catch (e: Exception) {
                Logger.wL("[HiveResourceLoader] write file failed: $e")
            }
        }
    }

    private fun diskCacheRecycle() {
        Logger.iL("[HiveResourceLoader] Disk cache size overflow. Now delete cache files.")
        // Ascending by read count, so the least-read files are deleted first.
        val cacheList = diskCacheAccessCount.toList().sortedBy { it.second }.toMap()

        for ((cache, count) in cacheList) {
            var file: File? = null
            try {
                file = File("$DISK_CACHE_PATH/$cache")
                if (file.exists()) {
                    val fileLength = file.length()
                    file.delete()
                    // The key stays in the map with its count reset, so it takes part in later
                    // eviction passes.
                    diskCacheAccessCount[cache] = 0
                    diskCacheSize -= fileLength
                    Logger.iL("[HiveResourceLoader] Disk cache recycling. : $fileLength")
                }
            } catch (e: Exception) {
                Logger.wL("[HiveResourceLoader] DiskCacheRecycle failed: $e")
                continue
            }

            // Checked after each file; for example, from 540 MB tracked, deletion continues until
            // the size drops below 322122547.2 bytes.
            if (diskCacheSize < (DISK_CACHE_MAX_SIZE * 0.6)) {
                break
            }
        }
        Logger.iL("[HiveResourceLoader] Disk cache recycled. cache size: $diskCacheSize Byte")
        // Replaces the running total with a fresh directory scan, which also registers any
        // untracked files.
        diskCacheSize = diskCacheSize(diskCacheDir)
    }

    private fun makeToSHA256(str: String): String? {
        var sha = ""
        try {
            val sh = MessageDigest.getInstance("SHA-256")
            sh.update(str.toByteArray())
            val bytes = sh.digest()
            for (i in bytes.indices) {
                // Each byte becomes two lowercase hex digits, giving a 64-character string.
                sha += String.format("%02x", bytes[i])
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        return sha
    }

    /**
     * Recurses into subdirectories and registers every plain file's name with a count of zero if
     * it is not yet tracked.
     */
    private fun diskCacheSize(fileDir: File): Long {
        var size = 0L
        try {
            if (fileDir.isDirectory) {
                val files = fileDir.listFiles()
                files?.forEach { size += if (it.isDirectory) diskCacheSize(it) else {
                    if (diskCacheAccessCount.containsKey(it.name).not()) {
                        diskCacheAccessCount[it.name] = 0
                    }
                    it.length()
                } }
            }
        } catch (e: Exception) {
            Logger.eL("[HiveResourceLoader] Disk cache size error: $e")
        }
        Logger.iL("[HiveResourceLoader] Disk cache size: ${size} (${size / 1024 / 1024} MB)")
        return size
    }

    /**
     * The default is the configured timeout in seconds times 1000, for example 30 × 1000 = 30000
     * ms. Each call adds one to the count now and posts its removal, and doWork restarts only when
     * the last pending delay ends.
     */
    fun delayed(delayMillis: Long = (Configuration.connectTimeoutSeconds ?: 30) * 1_000L) {
        delayCount++
        Logger.iL("[HiveResourceLoader] delayed. ($delayMillis millis) / Count: $delayCount")
        Handler(loader.looper).postDelayed({
            delayCount--
            Logger.iL("[HiveResourceLoader] delay end. / Count: $delayCount")
            if (isDelayed() == false) {
                doWork() /* 재가동 */
            }
        }, delayMillis)
    }

    /**
     * True while any delayed() timer is still pending.
     */
    internal fun isDelayed() = delayCount > 0

}
