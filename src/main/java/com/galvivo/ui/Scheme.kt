/*
 * Parses a URL string or an Android Uri into its scheme, host, path and full string, and copies
 * its query parameters into a map. Parameters are read only when the URI is hierarchical. Any
 * failure is logged through Logger, and the map keeps whatever it held up to that point, which may
 * be nothing.
 */
package com.galvivo.ui

import android.net.Uri

data class Scheme(
        var scheme: String?,
        var host: String?,
        var path: String?,
        var parameter: MutableMap<String, String?> = mutableMapOf(),
        var url: String
) {

    /**
     * Parses the string with Uri.parse and hands the result to the Uri constructor.
     */
    constructor(stringUrl: String) : this(Uri.parse(stringUrl))

    constructor(uri: Uri) : this(uri.scheme, uri.host, uri.path, url = uri.toString()) {
        runCatching {
            // throws if this isn't a hierarchical URI
            uri.queryParameterNames
        }.onSuccess { names ->
            names.forEach { name: String ->
                try {
                    parameter[name] = uri.getQueryParameter(name)
                } catch (e: Exception) {
                    // A name that fails here is skipped, and the remaining names are still copied.
                    Logger.wL("[Scheme] getQueryParameter Exception : $e")
                }
            }
        }.onFailure { throwable ->
            Logger.wL("[Scheme] if this isn't a hierarchical URI. Throwable: ${throwable.message}")
        }
    }
}
