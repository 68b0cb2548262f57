/*
 * Keeps analytics log entries as JSON objects in an in-memory deque and moves them to and from
 * files in a directory under the app's files directory. saveLogFile writes the whole deque as one
 * JSON array to a file named by generateLogFileName, optionally AES-encrypted with a key hashed
 * from that name, and loadLogFile reads such files back into the deque and deletes them. A sender
 * takes batches through getLogTransaction, which pops entries off the front and keeps the batch in
 * the transactions map until commit drops it or rollback puts the entries back at the front.
 */
package com.galvivo.analytics

import android.text.format.Time
import android.util.Log

import com.prilerex.hivecore.Crypto.HashType
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.base.Crypto
import com.galvivo.ui.Resource

import java.io.File
import java.util.Arrays
import java.util.Deque
import java.util.HashMap
import java.util.LinkedList

import org.json.JSONArray
import org.json.JSONObject

/**
 * logPath is resolved against filesDir, and loadLogFile and saveLogFile join it to a file name
 * with no separator added.
 */
class AnalyticsLogPersisterV2(var logPath : String) {

    /**
     * Caps how many saved files a single loadLogFile call reads.
     */
    private val LOG_MAX_COUNT = 1000

    /**
     * Open transactions keyed by their generated name; only batches with at least one entry are
     * added, and commit or rollback removes them.
     */
    internal var transactions = HashMap<String, Any?>()

    /**
     * Entries are popped from the front; pushFrontLogs puts entries back at the head.
     */
    var logDeque : Deque<JSONObject> = LinkedList()

    /**
     * Two-digit suffix appended by generateLogFileName.
     */
    @Volatile
    private var tickCounter = 0

    init {
        val context = HiveCoreInitProvider.initContext

        val filePath = File(context.filesDir, logPath)

        // Creates the directory tree up front so later writes have a parent directory.
        if (!filePath.exists())
            filePath.mkdirs()

        tickCounter = 0
    }

    @Synchronized
    fun deleteLogFile(filePath: String): Boolean {

        val context = HiveCoreInitProvider.initContext

        if (!Resource.isExistFile(context, filePath))
            return false

        val file = File(context.filesDir, filePath)
        return file.delete()
    }

    @Synchronized
    fun generateLogFileName(): String {
        val time = Time()
        time.setToNow()

        val millis = time.toMillis(false)
        // Increments before the check, so the suffix runs 1 to 99, then 0: millis 1234567890123
        // with the counter at 7 gives "12345678901237".
        tickCounter++

        if (tickCounter > 99)
            tickCounter = 0

        return "" + millis + tickCounter
    }

    @get:Synchronized
    val logCount: Int
        get() = logDeque.size

    @Synchronized
    fun getLogTransaction(maxLog: Int): AnalyticsLogPersisterV2.HiveLogTransaction {
        val key = generateLogFileName()

        val transaction = HiveLogTransaction(this, key)

        val newLogDeque = LinkedList<JSONObject>()

        var count = maxLog
        // Caps the pops at the queue size: maxLog 50 with 20 queued pops 20.
        if (count >= logCount) {
            count = logCount
        }

        for (i in 0 until count) {
            val data = popLogs()

            // popLogs returns null on an empty deque, so such results are skipped.
            if (data != null)
                newLogDeque.add(data)

        }

        transaction.setLogDeque(newLogDeque)

        // An empty transaction is still returned but never registered, so its commit or rollback
        // only removes a missing key.
        if (newLogDeque.isNotEmpty())
            transactions.put(key, transaction)

        return transaction
    }

    fun getSavedLogFileList(maxCount: Int): Array<String> {

        val context = HiveCoreInitProvider.initContext

        val logPath = File(context.filesDir, logPath)

        if (!logPath.exists())
            return emptyArray()

        // list() returns null when the path is not a readable directory.
        var list = logPath.list()
            ?: return emptyArray()

        // Sorted in string order, and only the first maxCount names are kept.
        list.sort()

        if (list.size > maxCount)
            list = Arrays.copyOf(list, maxCount)

        return list
    }

    @Synchronized
    fun loadLogFile(isCrypt: Boolean) {

        Log.w("ANALYTICSLOG", " loadLogFile Called ")
        val filePaths = getSavedLogFileList(LOG_MAX_COUNT)
        for (filePath in filePaths) {

            val path = logPath + filePath
            val context = HiveCoreInitProvider.initContext

            if (!Resource.isExistFile(context, path))
                // break ends the whole load, leaving the remaining files on disk.
                break

            try {
                var data: ByteArray? = null

                data = Resource.readFile(File(context.filesDir, path))

                var jsonString = if (data != null) String(data, Charsets.UTF_8) else null

                if (jsonString == null)
                    break

                if (isCrypt) {
                    val crypto = Crypto

                    val HASH_TYPE = HashType.MD5
                    // The key is the MD5 hash of the bare file name, as in saveLogFile, so a file
                    // must be loaded with the same isCrypt value it was saved with.
                    val filePathKey = crypto.createHash(HASH_TYPE, filePath.toByteArray(Charsets.UTF_8))
                    jsonString = crypto.decryptAES(HASH_TYPE, filePathKey, jsonString)
                }

                val jsonArray = JSONArray(jsonString)
                val iLength = jsonArray.length()

                if (iLength > 0) {
                    var i = 0
                    do {
                        val jsonData = jsonArray.getJSONObject(i)
                        // Loaded entries go after any entries already in memory.
                        logDeque.add(jsonData)

                        i++
                    } while (i < iLength)
                }

                // Reached only after parsing succeeds; an exception skips the delete, keeps the
                // file and moves on to the next one.
                deleteLogFile(path)

            } catch (e: Exception) {

                e.printStackTrace()
            }

        }

    }

    @Synchronized
    fun popLogs(): JSONObject? {
        var data: JSONObject? = null

        try {
            // pop throws on an empty deque, and that exception is swallowed so the result stays
            // null.
            data = this.logDeque.pop()
        } catch (ex: Exception) {
        }

        return data
    }

    @Synchronized
    fun pushBackLogs(jsonLogData: JSONObject): Boolean {
        this.logDeque.addLast(jsonLogData)
        return true
    }

    @Synchronized
    fun pushFrontLogs(jsonLogData: JSONObject): Boolean {
        this.logDeque.addFirst(jsonLogData)
        return true
    }

    @Synchronized
    fun removeTransaction(transactionId: String) {
        transactions.remove(transactionId)
    }

    @Synchronized
    fun saveLogFile(isCrypt: Boolean): Boolean {
        // This name serves as both the file name and the source of the encryption key.
        val filePath = generateLogFileName()

        var result = false
        val context = HiveCoreInitProvider.initContext
        val path = logPath + filePath

        try {
            // Snapshot of the whole deque; an empty deque still writes an empty array.
            val jsonArray = JSONArray(logDeque)

            val iLength = jsonArray.length()
            if (iLength > 0) {
                var i = 0
                do {
                    val jsonData = jsonArray.getJSONObject(i)

                    i++
                } while (i < iLength)
            }
            var jsonString = jsonArray.toString()

            if (isCrypt) {

                val crypto = Crypto
                val HASH_TYPE = HashType.MD5
                val filePathKey = crypto.createHash(HASH_TYPE, filePath.toByteArray(Charsets.UTF_8))
                jsonString = crypto.encryptAES(HASH_TYPE, filePathKey, jsonString)

            }

            val file = File(context.filesDir, path)
            Resource.writeFile(file, jsonString)
            result = true

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Cleared only after the write succeeds, so a failed write keeps every entry in memory.
        if (result)
            logDeque.clear()

        return result
    }

    /**
     * Holds one batch popped by getLogTransaction until the send outcome is known.
     */
    inner class HiveLogTransaction(private var mLogPersister: AnalyticsLogPersisterV2, key: String) {

        internal var key: String
        var logs: Deque<JSONObject> = LinkedList()

        init {
            this.key = key
        }

        fun commit() {
            mLogPersister.removeTransaction(key)
        }

        fun rollback() {
            for (log in logs) {
                // Each log is put at the head in iteration order, so the batch returns to the
                // front in reverse order.
                mLogPersister.pushFrontLogs(log)
            }
            mLogPersister.removeTransaction(key)
        }

        fun setLogDeque(argDeque: Deque<JSONObject>) {
            logs = argDeque
        }

    }

}
