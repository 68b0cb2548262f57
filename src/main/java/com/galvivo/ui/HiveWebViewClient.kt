package com.galvivo.ui

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.MimeTypeMap
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvivo.ui.cache.HiveResourceLoader
import java.io.ByteArrayInputStream

/**
 * Logs page load times, passes every navigation to schemeEvent after the whitelist check, and
 * serves image requests from HiveResourceLoader.
 */
open class HiveWebViewClient : WebViewClient() {
    // region Process Time
    private val currentTimeMillis: Long
        get() = System.currentTimeMillis()

    /**
     * Keyed by URL and never cleared. A page that finishes under a different URL than it started
     * logs "unknown".
     */
    private val timeLogMap: MutableMap<String, Long> = mutableMapOf()
    // endregion

    // region onPageStarted, onPageFinished
    override fun onPageStarted(
        view: WebView,
        url: String,
        favicon: Bitmap?) {
        Logger.iL("[HiveWebViewClient] onPageStarted : $url")
        timeLogMap[url] = currentTimeMillis

        HiveResourceLoader.delayed()

        super.onPageStarted(
            view,
            url,
            favicon)
    }

    override fun onPageFinished(
        view: WebView,
        url: String) {
        // Example: started at 1000 and finished at 1450 gives 450.
        val processTimeMillis = timeLogMap[url]?.run { currentTimeMillis - this } ?: "unknown"
        Logger.iL("[HiveWebViewClient] onPageFinished : $url ($processTimeMillis Millis)")

        super.onPageFinished(
            view,
            url)
    }
    // endregion

    // region onLoadResource, onReceivedSslError
    override fun onLoadResource(
        view: WebView,
        url: String) {
        Logger.vL("[HiveWebViewClient] onLoadResource : $url")
        super.onLoadResource(
            view,
            url)
    }

    override fun onReceivedSslError(
        view: WebView,
        handler: SslErrorHandler,
        error: SslError) {
        Logger.vL("[HiveWebViewClient] onReceivedSslError errorCode: ${error.primaryError}, failingUrl : ${error.url}")

        // The default WebViewClient handling cancels the load.
        super.onReceivedSslError(
            view,
            handler,
            error)
    }
    // endregion

    // region Shouldoverrideurlloading
    open fun schemeEvent(
        view: WebView,
        scheme: Scheme): Boolean {
        // Returning false lets WebView load every URL. Subclasses return true to consume the URL
        // themselves.
        return false
    }

    /**
     * A URL that fails the whitelist still reaches schemeEvent; only JavaScript is cut off.
     */
    private fun hiveSchemeHandle(
        view: WebView,
        uri: Uri): Boolean {
        if (!HiveWebView.isWhitelistDomain(uri.toString())) {
            // Also covers a plain WebView, which has no interface list to clear.
            view.settings.javaScriptEnabled = false
            if (view is HiveWebView) {
                view.blacklistDomain()
            }
        }

        val scheme = Scheme(uri)

        Logger.vL("[HiveWebViewClient] schemeEvent : $scheme")
        return schemeEvent(
            view,
            scheme)
    }

    /**
     * Give the host application a chance to take over the control when a new url is about to be
     * loaded in the current WebView.
     *
     * [NOTICE] shouldOverrideUrlLoading(WebView view, String url) is deprecated in API 24
     *
     * @param view The WebView that is initiating the callback.
     * @param url The url to be loaded.
     * @return True if HiveWebViewClient should abort loading the url, or False if it should
     * let the WebView load the url.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        url: String): Boolean {
        Logger.vL("[HiveWebViewClient] shouldOverrideUrlLoading url : $url")

        var isSchemeEvent: Boolean
        try {
            val uri = Uri.parse(url)
            isSchemeEvent = hiveSchemeHandle(
                view,
                uri)
        } catch (e: Exception) {
            Logger.wL("[HiveWebViewClient] schemeEvent Exception : $e")
            // On any failure, WebView loads the URL itself.
            isSchemeEvent = false
        }

        return isSchemeEvent
    }

    @TargetApi(24)
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest): Boolean {
        Logger.wL("[HiveWebViewClient] shouldOverrideUrlLoading WebResourceRequest : ${request.url}")
        return hiveSchemeHandle(
            view,
            request.url)
    }
    // endregion

    // region shouldInterceptRequest
    /**
     * Notify the host application of a resource request and allow the application to return the
     * data.  If the return value is null, the request will be loaded by WebView. Otherwise, the
     * data will be loaded into WebView.
     *
     * @param view The WebView that is requesting the resource.
     * @param url The raw url of the resource.
     * @return A [WebResourceResponse] containing the response information of null if the WebView
     * should load the resource itself.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        url: String): WebResourceResponse? {

        Logger.vL("[HiveWebViewClient] shouldInterceptRequest WebResourceRequest(url) : $url")

        return hiveResourceHandle(url)
    }

    @TargetApi(21)
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest) : WebResourceResponse? {
        Logger.vL("[HiveWebViewClient] shouldInterceptRequest WebResourceRequest(WebResourceRequest) : ${request.url}")

        return hiveResourceHandle(
            request.url.toString())
    }

    private fun hiveResourceHandle(
        url: String) : WebResourceResponse? {
        // Example: ".../icon.png?v=2" gives "png", which maps to "image/png".
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

        Logger.vL("[HiveWebViewClient] extension: $extension, mimeType: $mimeType")

        // Only image types are intercepted. A null from the loader, or any other type, leaves the
        // request to WebView.
        return if ((mimeType != null) && mimeType.startsWith("image", true)) {
            HiveResourceLoader.loadResourceImmediately(url)?.let { byteArrayData ->
                WebResourceResponse(
                    mimeType,
                    "utf-8",
                    ByteArrayInputStream(byteArrayData))
            }
        } else {
            null
        }
    }
    // endregion
}
