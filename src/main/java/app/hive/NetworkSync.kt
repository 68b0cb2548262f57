/*
 * Sends one HTTP or HTTPS request synchronously and fills a Response that starts as Failed and is
 * upgraded only by a 200 status. performRequest opens the connection, applies the method, timeouts
 * and headers, and writes the body for non-GET methods. It then reads the status, the response
 * headers and the body, unpacking gzip or deflate encodings. Each caught exception maps to a
 * result code, and the finally block disconnects and returns the response.
 */
package app.hive

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

object NetworkSync {

    /**
     * The returned Response is the object created at the start, so fields set before a failure
     * stay set; a failed read after connect still carries the status code and headers. The
     * request's hash tags every log line so concurrent calls can be told apart.
     */
    fun performRequest(request: Request): Response {
        val response = Response(request = request, result = Result(Result.ResultCode.Failed))
        val threadHash = request.hashCode()
        val currentNanoTime = System.nanoTime()
        Logger.logHiveCore("Network [$threadHash] Start network sync at [$currentNanoTime] $request", Logger.LogType.Verbose)
        var connection: HttpURLConnection? = null
        try {
            val url = URL(request.url)
            connection = url.openConnection() as HttpURLConnection

            if (connection is HttpsURLConnection) {
                // HTTPS hosts are accepted only when the SSL session is still valid and the
                // platform's default verifier also accepts the host name.
                connection.hostnameVerifier = HostnameVerifier { s, session ->
                    Logger.logHiveCore("Network [$threadHash] ($s) host verifier: ${session.isValid}", Logger.LogType.Verbose)
                    return@HostnameVerifier session.isValid &&
                            HttpsURLConnection.getDefaultHostnameVerifier().verify(s, session)
                }
            }

            connection.requestMethod = request.method.value
            connection.useCaches = false
            connection.instanceFollowRedirects = true
            // Timeouts are given in seconds and converted to milliseconds, so 30 becomes 30000;
            // zero means no timeout for HttpURLConnection.
            connection.readTimeout = (request.readTimeoutSeconds * 1000)
            connection.connectTimeout = (request.connectTimeoutSeconds * 1000)

            // Caller headers go in first with setRequestProperty, which replaces an earlier value
            // for the same key; the three below use addRequestProperty, which appends to a header
            // of the same name.
            for ((key, value) in request.header) {
                connection.setRequestProperty(key, value)
            }

            connection.addRequestProperty("Content-Type", request.contentType.value)
            connection.addRequestProperty("Connection", "close")
            connection.addRequestProperty("HiveCore-Agent", "Hive_Core_v15.2.1")

            when (request.method) {
                Request.HttpMethod.GET -> {
                    connection.doOutput = false
                }

                else -> {
                    // Fixed-length streaming needs the exact byte count before the body is
                    // written; writing more or fewer bytes makes the connection throw, which lands
                    // in the catch blocks below.
                    connection.setFixedLengthStreamingMode(request.body.size)
                    connection.doOutput = true
                    val os = connection.outputStream
                    os.use {
                        it.write(request.body)
                        it.flush()
                    }
                }
            }

            // If writing the body already opened the connection, this call has no further effect.
            connection.connect()
            response.httpStatusCode = connection.responseCode
            response.result.message = connection.responseMessage

            Logger.logHiveCore("Network [$threadHash] response [HttpStatusCode] : ${response.httpStatusCode} [Message] : ${response.result.message}")
            // Only exactly 200 counts as success; 201 or 204 leave the code Failed, though headers
            // and content are still read.
            if (response.httpStatusCode == HttpURLConnection.HTTP_OK)
                response.result.code = Result.ResultCode.Success

            val headerBuffer = StringBuffer()

            // HttpURLConnection reports the status line under a null key, so it is logged but not
            // stored; for repeated headers only the first value is kept.
            for ((key, value) in connection.headerFields) {
                if (key != null) response.header[key] = value[0]
                headerBuffer.append("\n [${key}] = [${value[0]}]")
            }

            Logger.logHiveCore("Network [$threadHash] response [Header Fields] : $headerBuffer")

            //Get content

            Logger.logHiveCore("Network [$threadHash] response [Content Encoding Type] : ${connection.contentEncoding}")

            // When contentEncoding is null, Kotlin's nullable equals returns false for both
            // checks, so the raw stream is used.
            val inputStream: InputStream = when {
                connection.contentEncoding.equals("gzip", true) -> {
                    GZIPInputStream(connection.inputStream)
                }

                connection.contentEncoding.equals("deflate", true) -> {
                    // Inflater(false) expects zlib-wrapped data with its header and checksum.
                    InflaterInputStream(connection.inputStream, Inflater(false))
                }

                else -> {
                    connection.inputStream
                }
            }

            val bis = if (inputStream !is BufferedInputStream) BufferedInputStream(inputStream) else inputStream

            // use closes the stream after the whole body has been read into memory.
            val content = bis.use {
                it.readBytes()
            }

            // Decoding as UTF-8 happens only for the log line; response.content always receives
            // the raw bytes.
            var readableContent: String? = if (connection.contentType != null) {
                val contentType = connection.contentType
                if (contentType.contains("text/plain", true) ||
                    contentType.contains("text/html", true) ||
                    contentType.contains("json", true)
                ) {
                    String(content, Charsets.UTF_8)
                } else {
                    "Can't human-readable content type: ${connection.contentType}"
                }

            } else {
                "No Content Type"
            }

            if (readableContent == null) {
                readableContent = "No Content Type"
            }

            Logger.logHiveCore("Network [$threadHash] response [Content] : \n${readableContent}")

            response.content = content
            val ended = System.nanoTime()
            // Dividing nanoseconds by 1,000,000 gives milliseconds, so a difference of 250,000,000
            // ns logs as 250.
            Logger.logHiveCore("Network [$threadHash] network sync ended at $ended. It took ${(ended - currentNanoTime) / 1000000} milliseconds.")

        } catch (ex: IllegalArgumentException) {
            if (Logger.isDebugEnabled()) {
                ex.printStackTrace()
            }
            val errorText = "IllegalArgumentException : $ex"
            Logger.logHiveCore(errorText, Logger.LogType.Error)
            response.result.code = Result.ResultCode.InvalidParameters
            response.result.message = errorText
        } catch (ex: MalformedURLException) {
            if (Logger.isDebugEnabled()) {
                ex.printStackTrace()
            }
            val errorText = "Invalid Url : $ex"
            Logger.logHiveCore(errorText, Logger.LogType.Error)
            response.result.code = Result.ResultCode.InvalidParameters
            response.result.message = errorText
        } catch (ex: SocketTimeoutException) {
            if (Logger.isDebugEnabled()) {
                ex.printStackTrace()
            }
            val errorText = "SocketTimeoutException : $ex"
            Logger.logHiveCore(errorText, Logger.LogType.Error)
            response.result.code = Result.ResultCode.Timeout
            response.result.message = errorText
        } catch (ex: Exception) {
            if (Logger.isDebugEnabled()) {
                ex.printStackTrace()
            }
            val errorText = "Exception : $ex"
            Logger.logHiveCore(errorText, Logger.LogType.Error)
            response.result.code = Result.ResultCode.Unknown
            // Unlike the other branches this appends to the message, so a server status message
            // set before the failure is kept.
            response.result.message += "\n $errorText"
        } finally {
            try {
                // Errors while disconnecting are ignored so they cannot take the place of the
                // response.
                connection?.disconnect()
            } catch (ex: Exception) {

            }
            // Returning here also swallows any other Throwable raised above
            return response
        }
    }
}
