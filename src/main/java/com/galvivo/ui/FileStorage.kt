/*
 * Wraps whole-file delete, existence check, read and write so that any exception becomes false or
 * null. Delete, read and write also log the exception message. Every method is @Synchronized on
 * the one object, so calls from different threads run one at a time within this process.
 */
package com.galvivo.ui

import java.io.File

object FileStorage
{
    // Delete the target file.
    @Synchronized
    fun delete(targetFile : File) : Boolean
    {
        var isOk = false
        try
        {
            isOk = targetFile.delete()
        }
        catch (e : Exception)
        {
            Logger.wL("FileStorage.delete() exception : " + e.message)
        }
        return isOk
    }

    // Check if the target file is exist.
    @Synchronized
    fun isExistFile(targetFile: File) : Boolean
    {
        var isOk = false
        try
        {
            // A directory at the path counts as not existing, and exceptions here are dropped
            // silently and give false.
            isOk = targetFile.exists() && !targetFile.isDirectory()
        }
        catch (e : Exception)
        {
            // Do nothing here.
        }
        return isOk
    }

    // Read source file.
    @Synchronized
    fun read(sourceFile: File) : ByteArray?
    {
        var readData : ByteArray? = null
        try
        {
            readData = sourceFile.readBytes()
        }
        catch (e : Exception)
        {
            Logger.wL("FileStorage.read() exception : " + e.message)
        }
        return readData
    }

    // Write byteArray to file.
    @Synchronized
    fun write(targetFile: File, contents: ByteArray) : Boolean
    {
        var isOk = false
        try
        {
            targetFile.writeBytes(contents)
            isOk = true
        }
        catch (e : Exception)
        {
            Logger.wL("FileStorage.write() exception : " + e.message)
        }
        return isOk
    }

}
