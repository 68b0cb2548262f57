/*
 * One resource request: the URL, an optional listener, and the handler that runs the listener's
 * callbacks.
 */
package com.galvivo.ui.cache

import android.os.Handler
import android.os.Looper

data class HiveResourceRequestData(
    val handler: Handler = Handler(Looper.getMainLooper()),
    val url: String,
    val listener: HiveResourceLoadingListener?
)
