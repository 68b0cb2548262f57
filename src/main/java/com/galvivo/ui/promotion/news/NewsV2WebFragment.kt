/*
 * Shows promotion content in a HiveWebView by POSTing basePostData as a UTF-8 JSON body to
 * menu.contents.link, after adding a promotion entry to that object. Main-frame load errors
 * replace the page with a bundled error page, and page scripts can call retry() through the
 * "Android" bridge to post the same body again on the main thread. Back steps through WebView
 * history before finishing the activity, and WebView state is saved and restored so the first POST
 * runs only on a fresh creation.
 */
package com.galvivo.ui.promotion.news

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView

import com.galvivo.ui.Configuration
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.R
import com.galvivo.ui.Scheme

import org.json.JSONObject

internal class NewsV2WebFragment : NewsV2Fragment {
    private var menu : Navigation.Menu? = null
    private var basePostData : JSONObject? = null
    lateinit var webView: HiveWebView

    constructor() : super()

    /**
     * Both values stay null when the no-arg constructor is used, and then neither the first load
     * nor retry posts anything.
     */
    constructor(menu: Navigation.Menu, basePostData: JSONObject?): this(){
        this.menu = menu
        this.basePostData = basePostData
    }

    override fun onBackPressed() {
        // Checked first because back can arrive before onCreateView has assigned webView.
        if (this::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            activity?.finish()
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.news_web_fragment, container, false) as ViewGroup

        webView = view.findViewById(R.id.webView)
        webView.webViewClient = object : HiveWebViewClient() {
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                showErrorPage(webView)
            }

            // This overload also fires for subresources such as images, so only main-frame
            // failures swap in the error page.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                if (request?.isForMainFrame == true) {
                    showErrorPage(webView)
                }
            }

            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                return NewsV2Activity.schemeEventFunc(scheme)
            }
        }
        webView.settings.run {
            javaScriptEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            // Serves cached responses even when they are stale and goes to the network only on a
            // cache miss.
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
        webView.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun retry(){
                menu?.contents?.link?.let { link ->
                    basePostData?.let {postData->
                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                webView.postUrl(link, "$postData".toByteArray(Charsets.UTF_8))
                            }
                        })
                    }
                }
            }
        }, "Android")
        try {
            // Mutates the object passed to the constructor, so both the body posted below and the
            // one posted by retry carry promotion = {view_type: contents}.
            basePostData?.put("promotion", JSONObject().apply {
                put("view_type", "contents")
            })
        }catch (e:Exception){
            e.printStackTrace()
        }
        // On recreation the history comes back through onViewStateRestored, so posting again here
        // would reload over it.
        if (savedInstanceState == null) {
            menu?.contents?.link?.let { link ->
                basePostData?.let {
                    webView.postUrl(link, "$it".toByteArray(Charsets.UTF_8))
                }
            }
        }

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (this::webView.isInitialized) {
            webView.saveState(outState)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (this::webView.isInitialized) {
            savedInstanceState?.let {
                webView.restoreState(it)
            }
        }
    }

    fun showErrorPage(webView: WebView) {
        // Stops the failed load before swapping in the local error page, passing the game language
        // as the lang query parameter.
        webView.stopLoading()
        webView.loadUrl("file:///android_res/raw/hive_error_embed_v2.html?lang=${Configuration.gameLanguage}")
    }
}
