package com.galvivo.ui.cache

/**
 * Told on the request's handler when HiveResourceLoader has the bytes of a url, or could not get
 * them.
 */
interface HiveResourceLoadingListener {
    fun onLoadingComplete(url: String, content: ByteArray)

    fun onLoadingFailed(url: String, message: String)
}
