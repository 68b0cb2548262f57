/*
 * Hosts a promotion web page inside an abstract FrameLayout whose subclasses build the layout in
 * onCreateView and supply the HiveWebView in onCreateWebView. A subclass is expected to call
 * showWebView, which wires the WebView clients and a JavaScript retry bridge and stores the URL,
 * and later show, which loads that URL once by GET or POST. Page events drive the shared state:
 * onPageStarted and onPageFinished set startTime and finishTime and toggle the progress bars. Load
 * errors and a Handler-posted timeout both swap in a bundled error page. reload and the
 * backUrlIndex and forwardUrlIndex values then step around error-page entries in the history.
 */
package com.galvivo.ui.promotion

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.galvivo.ui.Configuration
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Logger
import com.galvivo.ui.Scheme

import org.json.JSONException
import org.json.JSONObject

abstract class PromotionView : FrameLayout
{
    companion object Companion {
        val TAG = PromotionView::class.java.simpleName
    }

    // Assigned by showWebView; every member that touches the page reads it directly, so reading it
    // before showWebView has run throws.
    lateinit var mWebView: HiveWebView
    // Optional hook for custom schemes; callers check isSchemeEventFuncInitialized before calling
    // it, because reading an unset lateinit throws.
    lateinit var schemeEventFunc: (Scheme) -> Boolean

    var buttonClickedListener: ButtonClickedListener? = null
    // Must be set by the subclass before reload or onAttachedToWindow runs, since both read it.
    internal lateinit var mRoot: PromotionView

    // Written only by onProgressChanged: true while progress is 1 to 99, false at 100.
    internal var isLoading = false
    // Guards show: while true, show does not start a new load; reload clears it to force one.
    internal var isRequest = false
    internal var lastUpdateTime: Long = 0
    internal var mUrl: String? = null
    // Holds the WebView state saved and restored around the rebuild in reCreate.
    private val webBundle = Bundle()

    internal var startTime: Long = 0
    internal var finishTime: Long = 0
    internal var targetTimeout: Long = 0
    // Bound to the main looper, so the timeout and the JavaScript retry callbacks run on the UI
    // thread.
    internal var myHandler = Handler(Looper.getMainLooper())

    // When non-null, show sends this text as a UTF-8 POST body instead of doing a GET.
    var mPostdata: String? = null
    var promotion_view_spinner: ProgressBar? = null
    var promotion_view_full_loadingbar: ProgressBar? = null
    var promotion_customview_loading_progress: ProgressBar? = null

    internal var mActivity: Activity
    var mWebViewHistoryListener: PromotionWebViewHistoryListener? = null
    internal var mWebViewInfo: WebViewInfo

    // When false, onAttachedToWindow pads the root view so content stays clear of the display
    // cutout.
    private var useCutout = true

    // Parses the promotion descriptor JSON. Top-level fields use opt getters, so missing keys give
    // an empty string or 0, and each nested object is built only when its key holds a JSON object.
    class WebViewInfo(private val jsonObj: JSONObject) {
        var url: String = ""
        var typeWebView: String = ""
        var contentKey: String = ""
        var pid: Int = 0
        var state: Int = 0
        var style: String = ""

        var appearance: ViewAppearance? = null
        var badge: Badge? = null
        var bannerDetail: BannerDetail? = null
        var webBanner: WebBanner? = null

        /**
         * typeBadge, startDate and expire are read with throwing getters in that order. If
         * "startdate" is missing, typeBadge keeps its parsed value while startDate and expire stay
         * -1.
         */
        class Badge(private val jsonObj: JSONObject) {
            var typeBadge: String = ""
            var startDate: Int = -1
            var expire: Int = -1

            init {
                try {
                    typeBadge = jsonObj.getString("type_badge")
                    startDate = jsonObj.getInt("startdate")
                    expire = jsonObj.getInt("expire_second")
                } catch (e: Exception) {
                    Logger.w(TAG, "[PromotionNetwork] Badge Exception: $e")
                }
            }

            override fun toString(): String {
                return jsonObj.toString(4)
            }
        }

        /**
         * "type" is required. If it is missing, the exception fires before any color is read, so
         * all three colors keep their hard-coded defaults.
         */
        class ViewAppearance(private val jsonObj: JSONObject) {
            var type: String = ""
            var frameColor: String = "#ff9030"
            var navbarColor: String = "#ba9d81"
            var navbarButtonInactiveColor: String = "#f9f9f9"

            init {
                try {
                    type = jsonObj.getString("type")
                    frameColor = jsonObj.optString("frame_color", "#ff9030")
                    navbarColor = jsonObj.optString("navbar_color", "#ba9d81")
                    navbarButtonInactiveColor = jsonObj.optString("navbar_button_inactive_color", "#f9f9f9")
                } catch (e: Exception) {
                    Logger.w(TAG, "[PromotionNetwork] ViewAppearance Exception: $e")
                }
            }

            override fun toString(): String {
                return jsonObj.toString(4)
            }

        }

        /**
         * rawdata keeps the whole object as compact JSON text even when later parsing fails.
         */
        class BannerDetail(private val jsonObj: JSONObject) {

            var rawdata: String? = null
            var bucketNumber: Int = 0
            var imageUrl: String? = null
            var interworkUrl: String? = null
            var portImageUrl: String? = null
            var landImageUrl: String? = null
            var bannerLink: String? = null
            var typeLink: String? = null
            var eventPeriod: EventPeriod? = null

            init {
                rawdata = jsonObj.toString()

                try {
                    this.bucketNumber = jsonObj.optInt("bucket_number")
                    this.imageUrl = jsonObj.optString("image")
                    this.interworkUrl = jsonObj.optString("interwork_url")
                    this.portImageUrl = jsonObj.optString("port_image")
                    this.landImageUrl = jsonObj.optString("land_image")
                    // "link" and "type_link" are required. A missing "link" leaves bannerLink,
                    // typeLink and eventPeriod unset, while the optional fields above are already
                    // filled.
                    this.bannerLink = jsonObj.getString("link")
                    this.typeLink = jsonObj.getString("type_link")

                    val jsonEventPeriod = jsonObj.optJSONObject("event_period")
                    if (jsonEventPeriod != null) {
                        this.eventPeriod = EventPeriod(jsonEventPeriod)
                    }
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }
            }

            override fun toString(): String {
                return jsonObj.toString(4)
            }

            /**
             * The text, message and time fields are read only when "visiable" equals "y". Any
             * other value, including a missing key, which defaults to "n", leaves them null.
             */
            class EventPeriod(jsonObj: JSONObject) {
                var visiable = "n"
                var periodText: String? = null
                var message: String? = null
                var time: String? = null

                init {
                    try {
                        visiable = jsonObj.optString("visiable", "n")
                        if ("y" == visiable) {
                            // Passing null as the fallback makes periodText null when "text" is
                            // absent, instead of an empty string.
                            this.periodText = jsonObj.optString("text", null)
                            this.message = jsonObj.optString("message")
                            this.time = jsonObj.optString("time")
                        }
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                    }
                }
            }
        }

        class WebBanner(private val jsonObj: JSONObject) {
            /**
             * Defaults to 0 when "use" is missing or not numeric.
             */
            var use: Int = jsonObj.optInt("use")
            override fun toString(): String {
                return jsonObj.toString(4)
            }
        }

        init {
            this.url = jsonObj.optString("url")
            this.typeWebView = jsonObj.optString("type_webview")
            this.contentKey = jsonObj.optString("content_key")
            this.pid = jsonObj.optInt("pid")
            this.state = jsonObj.optInt("state")
            this.style = jsonObj.optString("style")

            val badgeJson = jsonObj.optJSONObject("badge")
            if (badgeJson != null) {
                this.badge = Badge(badgeJson)
            }
            val appearanceJson = jsonObj.optJSONObject("appearance")
            if (appearanceJson != null) {
                this.appearance = ViewAppearance(appearanceJson)
            }
            val bannerJson = jsonObj.optJSONObject("banner_detail")
            if (bannerJson != null) {
                this.bannerDetail = BannerDetail(bannerJson)
            }
            val bannerWebJson = jsonObj.optJSONObject("web_banner")
            if (bannerWebJson != null) {
                this.webBanner = WebBanner(bannerWebJson)
            }
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    interface ButtonClickedListener {
        fun onClose()

        fun onForce(type: String?, pid: Int)
    }

    interface PromotionWebViewHistoryListener {
        fun checkHistoryAndUpdateButtons()
    }

    @JvmOverloads
    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(activity) {
        mActivity = activity
        mWebViewInfo = webViewInfo
        onCreateView(mWebViewInfo.url)
    }

    //URL 로드로만 진행하는 Promotion View.
    @JvmOverloads
    constructor(activity: Activity, url: String) : super(activity) {
        mActivity = activity
        // A URL-only view gets a WebViewInfo from an empty object, so every field is empty or 0
        // and every nested part is null.
        mWebViewInfo = WebViewInfo(JSONObject())
        onCreateView(url)
    }

    //URL 로드로만 진행하는 Promotion View.
    @JvmOverloads
    constructor(activity: Activity, url: String, useCutout: Boolean) : this(activity, url) {
        // Set after the delegated constructor has already run onCreateView. That is enough because
        // useCutout is read only in onAttachedToWindow.
        this.useCutout = useCutout
    }

    internal abstract fun onCreateView(url: String)

    internal abstract fun onCreateWebView(): HiveWebView

    internal fun removeTimeout() {
        myHandler.removeCallbacks(timeoutEvent)
    }

    @SuppressLint("NewApi")
    private fun setDisplayCutoutNever(rootView: View) {
        if (Build.VERSION.SDK_INT >= 28) {
            rootView.setBackgroundColor(Color.BLACK)
            try {
                //For API 28
                val displayCutout = rootView.rootWindowInsets.displayCutout
                displayCutout?.let {
                    val left = displayCutout.getSafeInsetLeft()
                    val top = displayCutout.getSafeInsetTop()
                    val right = displayCutout.getSafeInsetRight()
                    val bottom = displayCutout.getSafeInsetBottom()
                    rootView.setPadding(left, top, right, bottom)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    @SuppressLint("NewApi")
    private fun setOnDisplayCutoutNever(rootView: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Reapplies the padding on every insets dispatch, because insets can change after
            // attach, for example on rotation. The insets are returned unchanged.
            rootView.setOnApplyWindowInsetsListener() { view, insets ->
                setDisplayCutoutNever(view)
                insets
            }
        }
    }

    // Re-arms the timeout only when it is positive and no page has finished yet. finishTime is 0
    // only until onPageFinished first sets it, or after reload clears it.
    private fun updateTimeout(timeout: Long) {
        targetTimeout = timeout
        myHandler.removeCallbacks(timeoutEvent)
        if (targetTimeout > 0 && finishTime == 0L) {
            myHandler.postDelayed(timeoutEvent, targetTimeout)
        }
    }

    internal fun webViewBackgroundTransparency(scheme: Scheme) {
        // A hive_transparent=true query parameter makes the WebView background fully transparent,
        // because color value 0 has zero alpha.
        if (scheme.parameter["hive_transparent"] == "true") {
            mWebView.setBackgroundColor(0)
        }
    }

    // Gives the negative step to go back past consecutive error-page entries, or 0 when that step
    // is not possible. With history [A, err, err, current] at index 3, the offset moves from -1 to
    // -2 to -3, stops at A, and returns -3.
    val backUrlIndex: Int
        get() {
            val copiedHistory = mWebView.copyBackForwardList() ?: return 0
            var offset = -1
            var idx = copiedHistory.getCurrentIndex() - 1
            while (idx >= 0) {
                val itemUrl = copiedHistory.getItemAtIndex(idx--).getUrl()
                if (itemUrl.contains("hive_error_embed.html")) {
                    --offset
                } else {
                    break
                }
            }
            return if (mWebView.canGoBackOrForward(offset)) offset else 0
        }

    // Mirrors backUrlIndex going forward. With history [current, err, B], the offset moves from 1
    // to 2 and stops at B, so it returns 2 if the WebView allows that step.
    val forwardUrlIndex: Int
        get() {
            val copiedHistory = mWebView.copyBackForwardList() ?: return 0
            var offset = 1
            var idx = copiedHistory.getCurrentIndex() + 1
            val idxMax = copiedHistory.getSize()
            while (idx < idxMax) {
                val itemUrl = copiedHistory.getItemAtIndex(idx++).getUrl()
                if (itemUrl.contains("hive_error_embed.html")) {
                    ++offset
                } else {
                    break
                }
            }
            return if (mWebView.canGoBackOrForward(offset)) offset else 0
        }

    fun getWebView(): HiveWebView? {
        return mWebView
    }

    // Saves the current page state and rebuilds the layout from mUrl. getWebView is read again
    // afterwards, so the state is restored into whatever WebView the rebuilt layout created.
    open fun reCreate() {
        getWebView()?.saveState(webBundle)
        removeAllViewsInLayout()
        onCreateView(mUrl ?: "")
        getWebView()?.restoreState(webBundle)
    }

    fun reload() {
        // For these view types, a retry goes back one history step, usually off the error page,
        // instead of reloading the URL. The timeout is re-armed with the last target value.
        if (mRoot is PromotionCustomViewBanner
            || mRoot is PromotionCustomViewFullscreen
            || mRoot is PromotionViewFullscreen
        ) {
            if (mWebView.canGoBack()) {
                mWebView.goBackOrForward(-1)
                isRequest = true
                updateTimeout(targetTimeout)
                return
            }
            // No history to go back to, so isRequest is cleared and show below loads mUrl again.
            isRequest = false
        } else {
            isRequest = false
            // Clearing finishTime lets a later updateTimeout arm the timer again.
            finishTime = 0
        }
        show()
    }

    fun setOnButtonClickedListener(listener: ButtonClickedListener?) {
        if (listener != null) {
            buttonClickedListener = listener
        }
    }

    open fun show() {
        // Nothing happens while a request is already marked. isRequest becomes true even when mUrl
        // is null, so a null URL also blocks later calls until reload clears the flag.
        if (!isRequest) {
            val url = mUrl
            if (url != null) {
                if (mPostdata != null) {
                    val postdata = mPostdata?.toByteArray(Charsets.UTF_8)
                    if (postdata != null) {
                        mWebView.postUrl(url, postdata)
                    }
                } else {
                    mWebView.loadUrl(url)
                }
            }
            isRequest = true
        }
    }

    fun showErrorPage() {
        // Stops the failing load before loading the bundled error page. The game language is
        // passed as a query parameter for the page to read.
        mWebView.stopLoading()
        val lang = Configuration.gameLanguage
        mWebView.loadUrl("file:///android_res/raw/hive_error_embed.html?lang=$lang")
    }

    open fun showWebView(url: String) {
        // Each call replaces mWebView with a fresh instance from the subclass, then applies
        // transparency from the URL's own query.
        mWebView = onCreateWebView()
        webViewBackgroundTransparency(Scheme(Uri.parse(url)))
        mWebView.setWebViewClient(mWebViewClient)
        mWebView.setWebChromeClient(mWebChromeClient)
        mWebView.getSettings().setJavaScriptEnabled(true)
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8")
        // Serves cached content when any exists, even if stale, and uses the network only on a
        // cache miss.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK)

        // Exposes the object to page JavaScript as "Android". Both retry overloads move the work
        // onto the main thread, because JavaScript interface calls arrive on a WebView background
        // thread and reload touches the WebView.
        mWebView.addJavascriptInterface(
            object {
                @JavascriptInterface
                fun retry() {
                    Log.d("JS", "retry no params")
                    myHandler.post(
                        object : Runnable {
                            override fun run() {
                                reload()
                            }
                        })
                }

                @JavascriptInterface
                fun retry(json: String) {
                    Log.d("JS", "retry with params: $json");
                    myHandler.post(
                        object : Runnable {
                            override fun run() {
                                reload()
                            }
                        }
                    )
                }
            }, "Android"
        )
        // Recorded last, so show and reCreate use the URL this WebView was built for.
        mUrl = url
    }

    fun isSchemeEventFuncInitialized() = ::schemeEventFunc.isInitialized

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Runs at attach time because root window insets exist only once the view is in a window.
        if (!useCutout) {
            setDisplayCutoutNever(mRoot)
            setOnDisplayCutoutNever(mRoot)
        }
    }

    private val mWebViewClient: HiveWebViewClient = object : HiveWebViewClient() {

        // Every scheme event can also switch on background transparency. The event then goes to
        // schemeEventFunc when one is set, and to the base client otherwise.
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            webViewBackgroundTransparency(scheme)
            return if (isSchemeEventFuncInitialized())
                schemeEventFunc(scheme)
            else
                super.schemeEvent(view, scheme)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            // Stamps finishTime, which also stops updateTimeout from arming further timeouts until
            // it is cleared. recordTime is the nanosecond span since onPageStarted.
            finishTime = System.nanoTime()
            val recordTime = finishTime - startTime
            Logger.iL(TAG, "onPageFinished : loaded url is $url recordTime : $recordTime")
            Logger.iR(TAG, "onPageFinished : loaded url, recordTime : $recordTime")

            removeTimeout()
            promotion_view_spinner?.let {
                it.setVisibility(View.GONE)
            }
            promotion_view_full_loadingbar?.let {
                it.setVisibility(View.GONE)
            }
            // Lets the owner refresh its back and forward buttons after each completed page.
            if (mWebViewHistoryListener != null) {
                mWebViewHistoryListener!!.checkHistoryAndUpdateButtons()
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Logger.iL(PromotionView.TAG, "onPageStarted : loading url is $url")
            Logger.iR(PromotionView.TAG, "onPageStarted : loading url")

            promotion_view_spinner?.let {
                it.bringToFront()
                it.setVisibility(View.VISIBLE)
            }
            promotion_view_full_loadingbar?.let {
                it.bringToFront()
                it.setVisibility(View.VISIBLE)
            }

            // Marks the start used by onPageFinished's recordTime and by timeoutEvent's elapsed
            // check.
            startTime = System.nanoTime()
        }

        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
            Logger.dL(TAG, "onLoadResource : loaded url is $url")
            Logger.dR(TAG, "onLoadResource")
        }

        // This older callback has no main-frame information, so any reported error cancels the
        // timeout and shows the error page.
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            Logger.wL(TAG, "onReceivedError : code($errorCode):$description\n fail url is $failingUrl")
            Logger.wR(TAG, "onReceivedError : code($errorCode):$description")

            super.onReceivedError(view, errorCode, description, failingUrl)
            removeTimeout()
            showErrorPage()
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
            Logger.wL(TAG, "onReceivedError : error(${error?.errorCode}): ${error?.description}\n fail url is ${request?.url}")
            Logger.wR(TAG, "onReceivedError : error(${error?.errorCode}): ${error?.description}")

            super.onReceivedError(view, request, error)
            // A failing subresource, such as an image, leaves the page as it is. Only main-frame
            // failures, or a null request, fall through to the error page.
            if (request?.isForMainFrame == false) return
            removeTimeout()
            showErrorPage()
        }

        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            request.requestHeaders?.let {
                Logger.d(TAG, "request.getRequestHeaders() : ${request.requestHeaders}")
            }

            Logger.dL(TAG, "request.getUrl() : ${request.url}")
            Logger.d(TAG, "request.getMethod() : ${request.method}")
            Logger.dL(TAG, "request : $request")

            // Hands the request URL to the string overload, so the string-based handling of the
            // base client decides how the navigation is treated.
            return shouldOverrideUrlLoading(view, request.url.toString())
        }
    }

    private val mWebChromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, progress: Int) {
            Logger.d("LoadingProgress = $progress")

            // Progress 0 leaves isLoading unchanged. Only 1 to 99 sets it, and 100 clears it.
            val loaded = progress == 100
            if (loaded) {
                isLoading = false
            } else if (progress > 0) {
                isLoading = true
            }

            promotion_view_spinner?.let {
                it.setProgress(progress)
            }
            promotion_view_full_loadingbar?.let {
                it.setProgress(progress)
            }
            promotion_customview_loading_progress?.let {
                it.setProgress(progress)
                // The custom-view bar hides itself once progress reaches 100.
                it.setVisibility(if (progress >= 100) View.INVISIBLE else View.VISIBLE)
            }
            // Records the time of the latest progress update in nanoseconds.
            lastUpdateTime = System.nanoTime()
        }
    }

    // Posted with a delay by updateTimeout and cancelled by removeTimeout. When it runs, it logs
    // the elapsed nanoseconds if they are below targetTimeout, and in every case shows the error
    // page.
    internal var timeoutEvent: Runnable = object : Runnable {
        override fun run() {
            val timeInMill = System.nanoTime() - startTime
            if (timeInMill < targetTimeout) {
                Logger.d(TAG, "TimeoutEvent in = $timeInMill/ $targetTimeout")
            }
            showErrorPage()
        }
    }
}
