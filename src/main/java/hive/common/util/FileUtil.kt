/*
 * Writes a file under this object's monitor, creating missing parent directories first, and turns
 * any Exception into false instead of throwing.
 */
package hive.common.util

import java.io.File

/**
 * File writes of the SDK's property files. Callers lock on this object around their file access.
 */
object FileUtil {
    /** Writes the bytes as the file's whole content; false when writing fails. */
    @JvmStatic
    fun write(file: File, bytes: ByteArray): Boolean = synchronized(this) {
        try {
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            true
        } catch (e: Exception) {
            false
        }
    }
}
