package com.prilerex.hivecore

import android.provider.Settings
import hive.common.util.FileUtil
import app.hive.Base64Helper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * Property class for important data storing.
 *
 * *Store to device file by encrypted map data.
 *
 *
 * @property fileName property file name.
 *
 * @constructor property file name.
 */
class Property(private val fileName: String) {
    val name: String
        get() = fileName

    /** Fallback key used when the device ID is unavailable. */
    private val defaultKey: String = "PLACEHOLDER_DEFAULT_KEY"

    /** Hive directory path for store file data. */
    private val hiveDir: File = File(HiveCoreInitProvider.initContext.filesDir.path + "/hive")

    /** Property file. */
    private val file: File = File(hiveDir, fileName)

    /** Property map data. */
    private var data: MutableMap<String, String> = mutableMapOf()

    /**
     * Loading runs during construction, and loadData catches its own failures, so a new Property
     * never throws from it and starts with an empty map on any problem.
     */
    init {
        loadData()
    }

    /**
     * Load property file and initialize property data.
     *
     */
    private fun loadData() {
        try {
            // check & make Hive Path.
            if (!hiveDir.exists()) {
                hiveDir.mkdirs()
            }

            // check & make Hive Property File.
            val fileExists = synchronized(FileUtil) {
                try {
                    file.exists() && !file.isDirectory
                } catch (e: Exception) {
                    false
                }
            }
            // A missing file is created empty and the throw then jumps to the catch below, so
            // first use logs a warning and keeps the empty map.
            if (!fileExists) {
                // file create.
                file.createNewFile()
                // file not exists.
                throw FileNotFoundException("[$fileName] Property File not Found.")
            }

            // read bytes from file.
            val readBytes = synchronized(FileUtil) {
                // A failed read yields null, and the elvis return leaves the map empty.
                try {
                    file.readBytes()
                } catch (e: Exception) {
                    if (Logger.debugEnabled) {
                        e.printStackTrace()
                    }
                    null
                }
            } ?: return

            // get device ID from Platform API.
            val androidId: String? = try {
                Settings.Secure.getString(HiveCoreInitProvider.initContext.contentResolver, "android_id")
            } catch (e: Exception) {
                Logger.logHiveCore("[Platform] getAndroidId() Exception : $e", Logger.LogType.Warning)
                null
            }
            // write() derives the key the same way, and the two derivations must stay identical
            // for stored bytes to be read back.
            val key = androidId ?: defaultKey
            // hash device ID.
            val hashedDeviceId = Crypto.hash(Crypto.HashType.SHA256, key.toByteArray())?.let { Base64Helper.toHexString(it) }
            // The SHA-256 digest is 32 bytes, or 64 hex characters. The first 32 characters are
            // passed as their 32 ASCII bytes, not decoded back to 16 bytes.
            val iv = hashedDeviceId?.substring(0, 32)?.toByteArray()

            // decrypt read bytes.
            val decrypt = Crypto.decrypt(Crypto.AesKeySize.AES256, iv, readBytes) ?: return

            // make result by serialized object & Assign data.
            ObjectInputStream(ByteArrayInputStream(decrypt)).use {
                val result = it.readObject()
                // Anything other than a map is ignored. Only the map itself is checked; keys and
                // values are not verified to be Strings, so a wrong type surfaces later in get.
                if (result is MutableMap<*, *>) {
                    // real data object.
                    @Suppress("UNCHECKED_CAST")
                    data = result as MutableMap<String, String>

                    Logger.logHiveCore("[$fileName] Property init success : $data", Logger.LogType.Verbose)
                }
            }
        } catch (e: Exception) {
            Logger.logHiveCore("[$fileName] Property init failed. $e", Logger.LogType.Warning)
        }
    }

    /**
     * Delete property file.
     *
     * @return delete result.
     */
    fun delete(): Boolean = synchronized(this) {
        // clear data.
        data.clear()
        // delete file.
        val result = synchronized(FileUtil) {
            // The in-memory map is already cleared even if deleting the file fails, so a later
            // write() stores an empty map.
            try {
                file.delete()
            } catch (e: Exception) {
                if (Logger.debugEnabled) {
                    e.printStackTrace()
                }
                false
            }
        }

        Logger.logHiveCore("[$fileName] Property.delete = $result", Logger.LogType.Error)

        return result
    }

    /**
     * Get data from property.
     *
     * @param key data key.
     * @return value.
     */
    operator fun get(key: String): String? = synchronized(this) {
        // Reads only the in-memory map. Changes from set or remove reach the file only through
        // write().
        val value = data[key]

        Logger.logHiveCore("[$fileName] Property.get : $key, $value", Logger.LogType.Debug)

        return value
    }

    /**
     * Remove data from property.
     *
     * @param key data key.
     */
    fun remove(key: String) = synchronized(this) {
        // Removal is in memory only; call write() to persist it.
        data.remove(key)

        Logger.logHiveCore("[$fileName] Property.remove : $key", Logger.LogType.Error)
    }

    /**
     * Set data to property.
     *
     * @param key data key.
     * @param value data value.
     */
    operator fun set(key: String, value: String) = synchronized(this) {
        // Stored in memory only until write() is called.
        data[key] = value

        Logger.logHiveCore("[$fileName] Property.set : $key", Logger.LogType.Debug)
    }

    /**
     * Write data to property file.
     *
     * @return write result.
     */
    fun write(): Boolean = synchronized(this) {
        // Stays null only when encryption returns null.
        var result: Boolean? = null

        try {
            // get device ID from Platform API.
            val androidId: String? = try {
                Settings.Secure.getString(HiveCoreInitProvider.initContext.contentResolver, "android_id")
            } catch (e: Exception) {
                Logger.logHiveCore("[Platform] getAndroidId() Exception : $e", Logger.LogType.Warning)
                null
            }
            val key = androidId ?: defaultKey
            // hash device ID.
            val hashedDeviceId = Crypto.hash(Crypto.HashType.SHA256, key.toByteArray())?.let { Base64Helper.toHexString(it) }
            // Must match the key derivation in loadData, or the file written here cannot be read
            // back at load.
            val iv = hashedDeviceId?.substring(0, 32)?.toByteArray()

            // data object serialization to stream.
            val stream = ByteArrayOutputStream()
            // The whole map is serialized as one object each time, which is what loadData reads
            // back.
            ObjectOutputStream(stream).use {
                it.writeObject(data)
            }

            // encrypt data stream & write to property file.
            Crypto.encrypt(Crypto.AesKeySize.AES256, iv, stream.toByteArray())?.also { encryptedBytes ->
                val writeResult = FileUtil.write(file, encryptedBytes)
                if (!writeResult) {
                    Logger.logHiveCore("[$fileName] Property.write = $writeResult", Logger.LogType.Error)
                }
                result = writeResult
            }

            if (result == null) {
                Logger.logHiveCore("[$fileName] Property.write failed.", Logger.LogType.Error)
                result = false
            }
        } catch (e: Exception) {
            result = false
            Logger.logHiveCore("[$fileName] Property.write Exception. $e", Logger.LogType.Error)
        }

        // result is always set by this point; the elvis only satisfies the nullable type.
        return result ?: false
    }
}
