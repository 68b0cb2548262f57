/*
 * Base WebView container for a news screen. A subclass builds the layout in onCreateView and
 * assigns webView. initialize then sets up the client and settings and POSTs basePostData as UTF-8
 * JSON to url. If the main frame fails to load, a bundled error page is shown instead; any loaded
 * page can call Android.retry to post again, and history is cleared once the error page finishes.
 * url, basePostData and showBackButton are saved as strings through SavedState, and
 * WebView.saveState writes the web history into the same Bundle.
 */
package com.galvivo.ui.promotion.news

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.customview.view.AbsSavedState

import com.galvivo.ui.Configuration
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme

import org.json.JSONObject

abstract class NewsV2View(
    val activity: Activity,
    private var url: String,
    private var basePostData: JSONObject?,
    var showBackButton: Boolean
) : FrameLayout(activity) {

    enum class ViewType(val value: String) {
        FrameView("FrameView"),
        FullScreenView("FullScreenView")
    }



    /**
     * Must be assigned by onCreateView before onCreateWebView runs. If it is not, onCreateWebView
     * skips all setup, and later calls such as onBackPressed throw
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: HiveWebView
    lateinit var viewType: ViewType
    var buttonClickListener: ButtonClickListener? = null
    /**
     * Set by showErrorPage and reset in onPageFinished once the error page URL finishes loading.
     */
    private var clearHistoryOnErrorPage = false

    abstract fun onCreateView()

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    open fun onCreateWebView() {

        if (!::webView.isInitialized) return

        webView.webViewClient = object : HiveWebViewClient() {
            // This older overload runs on older API levels. There is no main-frame filter here, so
            // every reported error shows the error page.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                showErrorPage()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures replace the content, so a failed image or script
                // request leaves the page as it is.
                if (request?.isForMainFrame == true) {
                    showErrorPage()
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Uses a prefix match because showErrorPage appends ?lang= to this URL.
                if (clearHistoryOnErrorPage && url.startsWith("file:///android_res/raw/hive_error_embed_v2.html")) {
                    clearHistoryOnErrorPage = false
                    view.clearHistory()
                }
            }

            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                return NewsV2Activity.schemeEventFunc(scheme)
            }
        }

        webView.settings.apply {
            javaScriptEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }

        // Lets the loaded page ask for the content to be posted again
        webView.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun retry() {
                // JavascriptInterface methods run off the UI thread, so postWebView is posted to
                // the main looper before it touches the WebView.
                Handler(Looper.getMainLooper()).post {
                    postWebView()
                }
            }
        }, "Android")

        postWebView()
    }
    internal fun postWebView() {
        // Nothing loads when url is blank or basePostData is null, and the WebView keeps its
        // current content.
        if (url.isNotBlank()) {
            basePostData?.let {
                // For example, {"a":1} becomes a 7-byte request body.
                val data = it.toString().toByteArray(Charsets.UTF_8)
                webView.postUrl(url, data)
            }
        }
    }

    interface ButtonClickListener {
        fun onBack()
    }


    fun initialize() {
        onCreateView()
        onCreateWebView()
    }

    fun onBackPressed() {
        // Steps back through web history first. Only when no entry remains, including after the
        // error page has cleared history, is the listener's onBack called.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            buttonClickListener?.onBack()
        }
    }


    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Restores the fields from the parcel first, then the web history that saveState wrote
        // into the same Bundle.
        onRestoreInstanceState(savedInstanceState.getParcelable<Parcelable>(KEY_SAVE_PARCEL))
        webView.restoreState(savedInstanceState)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is SavedState) {
            super.onRestoreInstanceState(state.superState)
            this.url = state.url ?: ""
            this.basePostData = state.basePostData?.let { JSONObject(it) }
            // A missing flag defaults to true. Any saved string other than "true", ignoring case,
            // gives false.
            this.showBackButton = state.showBackButton?.toBoolean() ?: true
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun onSaveInstanceState(): Parcelable? {

        // If the superclass returns no state, null is returned and url, basePostData and
        // showBackButton are not saved.
        val state = super.onSaveInstanceState() ?: return null
        val ss = SavedState(state)

        ss.url = this.url
        ss.basePostData = basePostData?.toString()
        ss.showBackButton = showBackButton.toString()
        return ss



    }

    fun onSaveInstanceState(outState: Bundle) {
        // Mirrors the Bundle restore: the parcel goes under KEY_SAVE_PARCEL, then WebView state is
        // written into the same Bundle.
        outState.putParcelable(KEY_SAVE_PARCEL, onSaveInstanceState())
        webView.saveState(outState)
    }

    fun setOnButtonClickListener(listener: ButtonClickListener?) {
        // A null listener is ignored, so this cannot clear a listener that is already set; the
        // property itself can still be set to null.
        if(listener != null) {
            this.buttonClickListener = listener
        }
    }

    fun showErrorPage() {
        webView.stopLoading()

        val language = Configuration.gameLanguage
        webView.loadUrl("file:///android_res/raw/hive_error_embed_v2.html?lang=${language}")
        // Earlier entries are cleared once the error page has loaded, so onBackPressed falls
        // through to the listener instead of going back to the failed page.
        clearHistoryOnErrorPage = true
    }


    class SavedState : AbsSavedState {

        var url: String? = null
        var basePostData: String? = null
        var showBackButton: String? = null

        constructor(superState: Parcelable) : super(superState)
        /**
         * The three strings must be read in the same order that writeToParcel writes them.
         */
        constructor(source: Parcel, loader: ClassLoader?) : super(source, loader) {
            url = source.readString()
            basePostData = source.readString()
            showBackButton = source.readString()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeString(url)
            dest.writeString(basePostData)
            dest.writeString(showBackButton)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.ClassLoaderCreator<SavedState> {
                override fun createFromParcel(source: Parcel, loader: ClassLoader): SavedState {
                    return SavedState(source, loader)
                }

                override fun createFromParcel(source: Parcel): SavedState {
                    return SavedState(source, null)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
    companion object {
        const val KEY_SAVE_PARCEL = "NewsV2View.SAVE_PARCEL_KEY"
    }
}
