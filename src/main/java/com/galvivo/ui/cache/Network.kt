/*
 * Performs one blocking HTTP request with HttpURLConnection and packs the status, headers and body
 * into a Response. Only an HTTP 200 sets Success. Exceptions are not thrown to the caller; they
 * become result codes with a message. The connection is disconnected in the finally block on every
 * path. Because the call blocks, Android callers such as the resource worker must run it off the
 * main thread.
 */
package com.galvivo.ui.cache

import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

object Network {
    /**
     * Sync Mode
     */
    fun sync(request: Request): Response {
        // Starts as Failed, so any path that never reaches the 200 check keeps a failing result.
        val response = Response(
            result = Result(Result.Code.Failed),
            request = request
        )

        request.hashCode()
        val startMilliSec = System.nanoTime()
        var urlConnection: HttpURLConnection? = null
        try {
            // connection
            urlConnection = URL(request.url).openConnection() as HttpURLConnection

            // if https
            if(urlConnection is HttpsURLConnection)
                // Delegates to the platform's default verifier, so host name checking behaves the
                // same as the default.
                urlConnection.hostnameVerifier = HostnameVerifier { hostname, session ->
                    HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                }

            urlConnection.run {
                requestMethod = request.method.value
                useCaches = false
                instanceFollowRedirects = true
                // The request fields are in seconds; for example, 10 becomes 10000 ms. A negative
                // value makes the setter throw IllegalArgumentException, which the catch below
                // turns into InvalidParameters.
                readTimeout = request.readTimeoutSeconds * 1000
                connectTimeout = request.connectTimeoutSeconds * 1000

                // Header
                for(items in request.header) {
                    setRequestProperty(items.key, items.value)
                }
                // This is added after the caller's headers with addRequestProperty. A Content-Type
                // already present in request.header is therefore kept alongside this one, not
                // replaced.
                addRequestProperty("Content-Type", request.contentType.value)
                addRequestProperty("Connection", "close")
                addRequestProperty("HiveCore-Agent", "HIVE_Ui_v15.2.1")

                when (request.method) {
                    // just send & receive
                    Request.MethodType.GET ->  { doOutput = false }

                    // if there is body data
                    else -> {
                        // This must be set before the output stream is opened. It sends a
                        // Content-Length equal to the body size, and writing a different number of
                        // bytes fails the request.
                        setFixedLengthStreamingMode(request.body.size)
                        doOutput = true

                        this.outputStream.use {
                            it.write(request.body)
                            it.flush()
                        }
                    }
                }

                connect()
            }

            response.httpStatusCode = urlConnection.responseCode
            response.result.message = urlConnection.responseMessage

            // OK
            if(response.httpStatusCode == 200) {
                response.result.code = Result.Code.Success
            }

            // response header
            val builder = StringBuffer()
            // The status line appears under a null key, so it is left out of the header map. For a
            // repeated header, only its first value is stored.
            for(iterator in urlConnection.headerFields) {
                val key = iterator.key
                val value = iterator.value
                if (key != null) {
                    response.header[key] = value[0]
                }
                builder.append("\n [$key] = [${value[0]}]")
            }

            // Response Body
            var inputStream = when {
                urlConnection.contentEncoding.equals("gzip", true) -> GZIPInputStream(urlConnection.inputStream)
                // Inflater(false) expects the zlib-wrapped deflate format, not raw deflate data.
                urlConnection.contentEncoding.equals("deflate", true) -> InflaterInputStream(urlConnection.inputStream, Inflater(false))
                else -> urlConnection.inputStream
            }

            // buffered input stream
            inputStream = when(inputStream) {
                is BufferedInputStream -> inputStream
                else -> BufferedInputStream(inputStream, 8192)
            }

            // read the whole body
            val readBuffer = inputStream.use { it.readBytes() }
            val contentType = urlConnection.contentType
            if (contentType != null) {
                if (contentType.contains("text/plain", true) ||
                    contentType.contains("text/html", true) ||
                    contentType.contains("json", true)) {
                    val text = String(readBuffer, Charsets.UTF_8)
                } else {
                    val text = "Can't human-readable content type: " + urlConnection.contentType
                }
            }

            response.content = readBuffer
            val elapsedMillis = (System.nanoTime() - startMilliSec) / 1000000
        }
        // invalid request
        catch (e: IllegalArgumentException) {
            response.result.code = Result.Code.InvalidParameters
            response.result.message = "IllegalArgumentException : $e"
        }
        catch (e: MalformedURLException) {
            response.result.code = Result.Code.InvalidParameters
            response.result.message = "Invalid Url : $e"
        }
        catch (e: SocketTimeoutException) {
            response.result.code = Result.Code.Timeout
            response.result.message = "SocketTimeoutException : $e"
        }
        // error
        catch (e: Exception) {
            response.result.code = Result.Code.Unknown
            // This appends to the message already set, so when the status was read first, its text
            // stays ahead of the exception text.
            response.result.message += "\n " + "Exception : $e"
        }
        finally {
            // Errors from disconnect are swallowed so they cannot replace the response being
            // returned.
            try {
                urlConnection?.disconnect()
            } catch (e: Exception) {}
        }

        return response
    }
}
