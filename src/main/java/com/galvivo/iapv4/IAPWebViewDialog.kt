/*
 * Shows a full-screen web page inside a dialog, either for an in-app payment flow or for a store
 * page, and reports back through a listener when the dialog closes. The constructor picks the
 * layout from the action type: payment gets a bare WebView that the back key cannot close, and the
 * store gets a bar with back and close buttons above the WebView. show() then loads local HTML, a
 * GET or a POST, and opens the dialog on the UI thread. WebViewCallBack watches page loads: a
 * shared handler runs a 10-second timeout, errors and timeouts in payment mode swap in local HTML,
 * and custom schemes either record a result and close, start a WeChat payment, or swallow
 * blacklisted URLs. Dismissing the dialog hands the stored scheme to the listener, and the dismiss
 * listener then finishes the activity.
 */
package com.galvivo.iapv4

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import app.endpoint.EndpointResolver

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.iapv4.lebi.LebiOnWXPay
import com.galvivo.iapv4.lebi.LebiStore
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.effect.setTouchEffect

import java.io.UnsupportedEncodingException

import org.json.JSONException
import org.json.JSONObject

internal class IAPWebViewDialog(val activity: Activity, val actionType: ACTION_TYPE, val url: String, val postString: String, val listener: (String?) -> Unit) {

    /**
     * Assigned in init for both action types, so show() and the callbacks can use it; reading it
     * before init assigns it throws.
     */
    internal lateinit var mWebView: HiveWebView
    @JvmField
    internal var scheme: String? = null
    internal val loadingText = Resource.getString("hive_useragree_dialog_loading") ?: "Loading..."
    internal val iapDialog = IAPDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
    /**
     * Shared by every page load for the timeout check, so clearing its queue in onPageStarted also
     * cancels the previous page's pending timeout.
     */
    internal val mHandler = Handler(activity.mainLooper)
    /**
     * These stay null in payment mode, where createBaseView is not called, which is why
     * onPageFinished checks them.
     */
    internal var mCloseButton: ImageView? = null
    internal var mBackButton: ImageView? = null
    internal var isCancelable: Boolean = true // 일부 다이얼로그는 back key 로  취소 되지 않는다

    enum class ACTION_TYPE {
        ACTION_PAYMENT,
        ACTION_LEBISTORE
    }

    inner class IAPDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {

        /**
         * The listener call is posted to the UI thread before super.dismiss(), and the dismiss
         * listener set in init then finishes the activity, so every close path both reports scheme
         * and ends the activity.
         */
        public override fun dismiss() {
            activity.runOnUiThread(Runnable { listener(scheme) })
            super.dismiss()
        }

        public override fun onBackPressed() {
            // Back first walks the page history, and only an empty history leads on to closing the
            // dialog, where isCancelable allows it.
            if (mWebView.canGoBack()) {
                mWebView.goBack()
            } else {
                if (isCancelable)
                    super.onBackPressed()
            }
        }

        /**
         * Each time the dialog window regains focus, its decor view is passed again to
         * Android.setOnSystemUiVisibilityChangeListener.
         */
        override fun onWindowFocusChanged(hasFocus: Boolean) {
            super.onWindowFocusChanged(hasFocus)
            if (hasFocus) {
                Android.setOnSystemUiVisibilityChangeListener(this.window?.decorView)
            }
        }
    }

    /**
     * Turns each pixel pure black or pure white by luminance and raises its alpha by 200, capped
     * at 255. When the source is mutable it is changed in place and returned; otherwise a mutable
     * ARGB_8888 copy is changed.
     */
    private fun convertBlackNWhite(bmpOriginal: Bitmap): Bitmap {
        val width: Int
        val height: Int
        var alpha = 0
        height = bmpOriginal.height
        width = bmpOriginal.width
        val bmpMonochrome: Bitmap
        if (bmpOriginal.isMutable)
            bmpMonochrome = bmpOriginal
        else
            bmpMonochrome = bmpOriginal.copy(Bitmap.Config.ARGB_8888, true)

        for (x in 0..width-1) {
            for (y in 0..height-1) {
                // Get the current pixel
                val pixel = bmpMonochrome.getPixel(x, y)

                alpha = Color.alpha(pixel)


                // Apply intensity level for mono
                val red = Color.red(pixel)
                val green = Color.green(pixel)
                val blue = Color.blue(pixel)
                // Weighted luminance; e.g. pure red (255,0,0) gives about 76, which is not above
                // 128, so it becomes black, while pure white gives 255 and stays white.
                val grey = (0.2999 * red + 0.587 * green + 0.114 * blue).toInt()
                val newGrey: Int
                if (grey > 128) {
                    newGrey = 255

                } else {
                    newGrey = 0
                }
                // Makes faint pixels nearly opaque: alpha 30 becomes 230, while alpha 100 would be
                // 300 and is capped to 255.
                alpha += 200
                if (alpha > 255)
                    alpha = 255
                bmpMonochrome.setPixel(x, y, Color.argb(alpha, newGrey, newGrey, newGrey))
            }
        }

        return bmpMonochrome
    }

    /**
     * Scales every pixel's alpha by opacity/255, working on a mutable copy when the input is
     * immutable.
     */
    private fun adjustOpacity(bitmap: Bitmap, opacity: Int): Bitmap {
        val mutableBitmap = if (bitmap.isMutable) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(mutableBitmap)
        // Infix and/shl apply left to right, so this is (opacity and 255) shl 24: a colour whose
        // alpha is opacity and whose RGB is zero, e.g. 128 gives 0x80000000.
        val colour = opacity and 255 shl 24
        // DST_IN keeps the bitmap's own colours and multiplies its alpha by the drawn colour's
        // alpha, so 128 roughly halves it.
        canvas.drawColor(colour, PorterDuff.Mode.DST_IN)
        return mutableBitmap
    }

    /**
     * Builds the store layout: a horizontal bar on top holding the back and close buttons, each
     * with weight 1 so they split the width equally, and the WebView filling the space below.
     */
    private fun createBaseView(context: Context, webView: WebView,
                               backImg: Bitmap, closeImg: Bitmap): View {

        val viewParent = LinearLayout(context)
        viewParent.layoutParams = LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        viewParent.orientation = LinearLayout.VERTICAL
        viewParent.gravity = Gravity.TOP

        // control bar
        val bar = LinearLayout(context)
        bar.layoutParams = LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.gravity = Gravity.CENTER
        val backButton = ImageView(context)
        backButton.layoutParams = LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, 1f)
        backButton.setImageBitmap(backImg)
        // Back only walks page history; with no history the tap does nothing, and onPageFinished
        // greys the button out in that state.
        backButton.setTouchEffect {
            if (webView.canGoBack()) {
                webView.goBack()
            }
        }
        mBackButton = backButton
        val closeButton = ImageView(context)
        closeButton.layoutParams = LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, 1f)
        closeButton.setImageBitmap(closeImg)
        // Goes through IAPDialog.dismiss, so the listener fires and the activity finishes.
        closeButton.setTouchEffect {
            iapDialog.dismiss()
        }
        mCloseButton = closeButton

        bar.addView(mBackButton)
        bar.addView(mCloseButton)
        viewParent.addView(bar)
        viewParent.addView(webView)

        return viewParent
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): HiveWebView {
        val webView = HiveWebView(activity)
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        webView.layoutParams = lp

        // Per WebView's contract, a scale of 0 leaves the initial zoom to the WebView's default.
        webView.setInitialScale(0)
        webView.setPadding(0, 0, 0, 0)

        webView.webViewClient = WebViewCallBack()
        webView.settings.builtInZoomControls = true
        webView.settings.javaScriptEnabled = true
        // LOAD_NO_CACHE makes each load go to the network, so payment pages are not served from
        // cache.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.webChromeClient = object : WebChromeClient() {
            // Shows a page's JavaScript alert as a native dialog that only its OK button can
            // close; confirming releases the script, and returning true tells the WebView the
            // alert is handled.
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                AlertDialog.Builder(activity).setTitle("AlertDialog").setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                    .setCancelable(false).create().show()
                return true
            }
        }
        return webView
    }

    fun dismiss() {
        iapDialog.dismiss()
    }

    /**
     * Expects init to have built mWebView. The load is chosen in order: a blank URL in payment
     * mode loads the local HTML, a blank postString does a GET, and anything else is POSTed as a
     * UTF-8 body.
     */
    fun show() {
        if (this.url.isBlank() && actionType == ACTION_TYPE.ACTION_PAYMENT) {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog webview local loadData")
            val garbageData = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity)
            mWebView.loadData(garbageData, "text/html;charset=UTF-8", "UTF-8")
        } else if (this.postString.isBlank()) {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog webview loadUrl: $url")
            mWebView.loadUrlCI(url)
        } else {
            var postParam: ByteArray? = null
            try {
                postParam = this.postString.toByteArray(Charsets.UTF_8)
            } catch (e: UnsupportedEncodingException) {
                LoggerImpl.w("[HiveIAP] IAPWebViewDialog showWebView error: $e")
            }
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog webview postUrl: $url" +
                        ", postData: $postString")
            mWebView.postUrlCI(url, postParam)
        }
        // The dialog is shown only after the load has been started; the timeout and progress
        // dialog begin in onPageStarted.
        activity.runOnUiThread(Runnable { iapDialog.show() })
    }

    init {
        // Any dismissal, including the one in the else branch below, finishes the hosting
        // activity.
        iapDialog.setOnDismissListener { activity.finish() }
        when (actionType) {
            IAPWebViewDialog.ACTION_TYPE.ACTION_PAYMENT -> {
                // Payment pages cannot be left with the back key; the store allows it once its
                // history is empty.
                isCancelable = false
                mWebView = createWebView()
                iapDialog.setContentView(mWebView)

            }
            IAPWebViewDialog.ACTION_TYPE.ACTION_LEBISTORE -> {
                isCancelable = true
                mWebView = createWebView()
                val backImg = BitmapFactory.decodeResource(activity.resources, android.R.drawable.ic_media_rew)
                // The close icon is forced to black and white with raised alpha before use; the
                // back icon is used as decoded.
                val closeImg = convertBlackNWhite(BitmapFactory.decodeResource(activity.resources, android.R.drawable.ic_menu_close_clear_cancel))
                iapDialog.setContentView(createBaseView(activity, mWebView, backImg, closeImg))

            }
            else -> {
                // 처리할 수 없는 타입
                iapDialog.dismiss()
            }
        }
    }

    internal inner class WebViewCallBack : HiveWebViewClient() {
        /**
         * One progress dialog per client, shown at each page start and hidden when a page
         * finishes.
         */
        val webProgressDialog = ProgressDialog(activity)
        /**
         * True from onPageStarted until onPageFinished; the delayed check reads it to decide
         * whether the load timed out.
         */
        var webViewTimeoutFlag = false

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog WebViewCallBack onPageFinished url: $url")

            webViewTimeoutFlag = false
            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }
            // In store mode the back button is enabled and untinted only while history exists,
            // otherwise disabled and tinted with a fixed colour filter.
            if (mWebView.canGoBack()) {
                if (mBackButton != null) {
                    mBackButton?.isEnabled = true
                    mBackButton?.drawable?.clearColorFilter()
                }
            } else {
                if (mBackButton != null) {
                    mBackButton?.isEnabled = false
                    mBackButton?.drawable?.setColorFilter(-0xbbbbbc, PorterDuff.Mode.SRC_ATOP)
                }
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {

            LoggerImpl.d("[HiveIAP] IAPWebViewDialog onPageStarted url : $url")

            // 10초 후에 WebViewClient의 Http CallBack이 발동이 되지 않으면 Open에 실패한것으로 판단
            webViewTimeoutFlag = true
            // A null token removes every pending callback on mHandler, so only the newest page's
            // timeout stays queued.
            mHandler.removeCallbacksAndMessages(null)
            mHandler.postDelayed({
                if (webViewTimeoutFlag) {
                    // A timeout swaps in the local HTML only for payment; in store mode the
                    // stalled page is left as it is.
                    if (actionType == ACTION_TYPE.ACTION_PAYMENT) {
                        val garbageData = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity)
                        mWebView.loadData(garbageData, "text/html;charset=UTF-8", "UTF-8")
                    }

                }
            }, (10 * 1000).toLong())

            webProgressDialog.setMessage(loadingText)
            webProgressDialog.setCancelable(true)
            activity.runOnUiThread(Runnable { webProgressDialog.show() })

            super.onPageStarted(view, url, favicon)
        }

        /**
         * Older-API error callback, which receives no request, so any error it reports leads to
         * the payment fallback.
         */
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {

            LoggerImpl.w("[HiveIAP] IAPWebViewDialog (Deprecated) onReceivedError errorCode: $errorCode, $description, failingUrl: $failingUrl")

            if (actionType == ACTION_TYPE.ACTION_PAYMENT) {
                val garbageData = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity)
                view.loadData(garbageData, "text/html;charset=UTF-8", "UTF-8")
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl)
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {

            // Only main-frame failures replace the page; failed sub-resources such as images go to
            // the default handling.
            if (request.isForMainFrame) {
                LoggerImpl.w("[HiveIAP] IAPWebViewDialog onReceivedError errorCode: ${error.errorCode}, ${error.description}, failingUrl: ${request.url}");

                if (actionType == ACTION_TYPE.ACTION_PAYMENT) {
                    val garbageData = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity)
                    view.loadData(garbageData, "text/html;charset=UTF-8", "UTF-8")
                } else {
                    super.onReceivedError(view, request, error)
                }
            } else {
                super.onReceivedError(view, request, error)
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog onReceivedHttpError statusCode: ${errorResponse.statusCode}, failingUrl: ${request.url}");
            super.onReceivedHttpError(view, request, errorResponse)

        }

        /**
         * Returning true consumes the URL so the WebView does not load it; returning false, also
         * reached after a caught exception, lets loading go on.
         */
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {

            LoggerImpl.d("[HiveIAP] IAPWebViewDialog schemeEvent url : $scheme")

            try {
                when {
                    "c2s" == scheme.scheme && "marketSelectResult" == scheme.host -> {
                        // Stores the full URL as the result, so dismissing next passes it to
                        // listener.
                        this@IAPWebViewDialog.scheme = scheme.url
                        iapDialog.dismiss()
                        return true
                    }
                    "gcp" == scheme.scheme && "purchaseRequest" == scheme.host -> {
                        // Hands the URL to LebiOnWXPay; success, failure and cancel all route to
                        // sendResults, which reports back to the server page.
                        LebiOnWXPay.purchaseLebiOnWechat(activity, Uri.parse(scheme.url), object : LebiOnWXPay.OnWXPayListener {
                            override fun onPurchaseFail(data: JSONObject?) {
                                sendResults(data)
                            }

                            override fun onPurchaseCancel(data: JSONObject?) {
                                sendResults(data)
                            }

                            override fun onPurchaseSuccess(data: JSONObject?) {
                                sendResults(data)
                            }

                            // Builds a form body from the result JSON; e.g. appId "A", orderId
                            // "1", isSvc "N" and no errCode give
                            // "wid=A&orderid=1&isSvc=N&errCode=", because optString yields an
                            // empty string for a missing key. A null object or a missing required
                            // key throws JSONException, which is printed and nothing is posted.
                            fun sendResults(data: JSONObject?) {
                                try {
                                    if (data == null)
                                        throw JSONException("json data is null")

                                    val query = "wid=" + data.getString("appId") +
                                            "&orderid=" + data.getString("orderId") +
                                            "&isSvc=" + data.getString("isSvc") +
                                            "&errCode=" + data.optString("errCode")

                                    val tUri = Uri.parse(EndpointResolver.BillLoginHosts.billLoginPath)
                                    // Keeps only the scheme and host of billLoginPath and appends
                                    // a fixed callback path.
                                    val destUrl = "${tUri.scheme}://${tUri.host}/cn/cash/wechatpay/callBack.jsp"

                                    try {
                                        view.postUrl(destUrl, query.toByteArray(Charsets.UTF_8))
                                    } catch (e: UnsupportedEncodingException) {
                                        e.printStackTrace()
                                    }

                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                            }
                        })
                        // Cancelでもwebviewは閉じないようにする
                        return true
                    }
                }

                // URLs starting with any blacklist prefix are consumed and never loaded; a null or
                // empty list blocks nothing.
                LebiStore.lebiBlackListUrl?.let {
                    val length = it.count()
                    if (length > 0) {
                        for (k in 0..length - 1) {
                            if (scheme.url.startsWith(it.get(k))) {
                                return true
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] IAPWebViewDialog url scheme error: $e")
            }

            return false
        }
    }

}
