package com.galvivo.auth

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.adultconfirm.AdultCheck
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.SocialKeys
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import com.galvivo.ui.effect.setTouchEffect

import app.hive.RequestKey

import java.io.UnsupportedEncodingException
import java.util.Locale

import lib.util.fillRequestValues

import org.json.JSONException
import org.json.JSONObject

import unnamed.IAPV2Impl

/**
 * The dialog uses a full-screen, no-action-bar theme. All work that touches views or the listener
 * is posted to the main looper, because the server reply arrives in a callback.
 */
class AdultConfirmDialog : Dialog {
    /**
     * Created lazily and shared, so that createBaseView can place the back button and
     * WebViewCallBack.onPageFinished can later enable it or grey it out.
     */
    private val mBackButton: ImageView by lazy {
        ImageView(context)
    }
    private val mCloseButton: ImageView by lazy {
        ImageView(context)
    }
    /**
     * This field doubles as a state flag. It stays at UNKNOWN only when the web flow must be
     * shown, and show() checks for that to decide between opening the dialog and calling the
     * listener.
     */
    var result: ResultAPI = ResultAPI(ResultAPI.UNKNOWN, Code.CommonUnknown, "")
    var listener: Auth.AuthAdultConfirmListener? = null

    /**
     * When this is null the identity sent to the web page comes from AuthImpl.account; otherwise
     * it comes from this player's id and token.
     */
    private var playerInfo: AuthV4.PlayerInfo? = null

    var mWebView: WebView? = null

    /**
     * Filled by schemeEvent from the page's result URL, read by the dismiss listener, then reset
     * to null after each report.
     */
    var queryParameterResult: String? = null
    var queryParameterResultMsg: String? = null

    /**
     * If listener is null the constructor only logs and returns. The dialog can still be shown,
     * but no outcome is delivered.
     */
    constructor(context: Context, listener: Auth.AuthAdultConfirmListener?) : super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen) {
        LoggerImpl.v("[AdultConfirm] create")
        if (listener == null) {
            LoggerImpl.w("[AdultConfirm] show - listener is null")
            return
        }

        this.playerInfo = null
        this.listener = listener
    }

    constructor(context: Context, playerInfo: AuthV4.PlayerInfo, listener: Auth.AuthAdultConfirmListener?) : super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen) {
        LoggerImpl.v(null, "[AdultConfirm] create")
        if (listener == null) {
            LoggerImpl.w(null, "[AdultConfirm] show - listener is null")
            return
        }

        this.playerInfo = playerInfo
        this.listener = listener
    }

    /**
     * Resetting result first matters: a value left over from an earlier run that is not UNKNOWN
     * would make the final check call the listener instead of showing the dialog.
     */
    override fun show() {
        result = ResultAPI(ResultAPI.UNKNOWN, Code.CommonUnknown, "")
        val protocol = Protocol { AdultCheck() }.apply {
            putParam(RequestKey.KEY_api, "adult_auth_check")
            // A selectedMarket of 0 is sent as JSON null rather than as the number 0.
            putParam(RequestKey.KEY_market_id, if (IAPV2Impl.selectedMarket == 0) JSONObject.NULL else IAPV2Impl.selectedMarket)
            putParam(RequestKey.KEY_appid, ConfigurationImpl.appId)
            putParam(RequestKey.KEY_appversion, Android.getAppVersion())
            putParam(RequestKey.KEY_did, Property.INSTANCE.getValue(AuthKeys.DID))
            putParam(RequestKey.KEY_country, Android.getCountry())
            putParam(RequestKey.KEY_vid, AuthImpl.account.vid)
            putParam(RequestKey.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
            putParam(RequestKey.KEY_vid_sessionkey, AuthImpl.account.accessToken)
            putParam(RequestKey.KEY_uid_sessionkey, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
            putParam(RequestKey.KEY_world, ConfigurationImpl.serverId)
        }
        protocol.requestAsyncDefault { httpClientResponse ->
            val response = httpClientResponse.response
            if (response.isSuccess) {
                val responseResult = response.responseResult
                val errorMessage = response.errorMessage
                val responseData = (response.body)
                val authUrl: String = responseData.optString("auth_url")
                // The result is compared after uppercasing, so "y" and "n" match as well. Any
                // other non-blank value falls to the final branch as a server failure that carries
                // errorMessage.
                if (responseResult.isNullOrBlank()) {
                    LoggerImpl.w("[AdultConfirm] httpClientResponse error")
                    result = ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthInvalidServerResponse, "httpClientResponse error : responseResult is null")
                } else if (responseResult.uppercase(Locale.US) == "Y") {
                    LoggerImpl.w("[AdultConfirm] responseResult success")

                    // Both icons are taken from the platform's built-in drawables. Only the close
                    // icon is passed through convertBlackNWhite.
                    val backImg: Bitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_media_rew)
                    val closeIcon: Bitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_menu_close_clear_cancel)

                    val closeImg = convertBlackNWhite(closeIcon)

                    val jsonBody = JSONObject()
                    jsonBody.fillRequestValues()

                    // Identity selection: with no playerInfo, a null vid or access token becomes
                    // an empty string. With playerInfo, the numeric playerId is sent as text.
                    try {
                        var vid: String
                        var vidSessionKey: String
                        if (playerInfo == null) {
                            val account = AuthImpl.account
                            vid = account.vid ?: ""
                            vidSessionKey = account.accessToken ?: ""
                        } else {
                            vid = playerInfo!!.playerId.toString()
                            vidSessionKey = playerInfo!!.playerToken
                        }

                        jsonBody.put("appid", ConfigurationImpl.appId)
                        jsonBody.put("vid", vid)
                        jsonBody.put("vid_sessionkey", vidSessionKey)
                    } catch (e: JSONException) {
                        LoggerImpl.w(null, "[AdultConfirm] show - invalid user.")
                        result = ResultAPI(ResultAPI.INVALID_SESSION, Code.AuthInvalidUser, "[AdultConfirm] invalid user.")
                        Handler(Looper.getMainLooper()).post {
                            listener?.onAuthAdultConfirm(result)
                        }
                        return@requestAsyncDefault
                    }

                    // Registered before the dialog is shown, so every later dismiss reports once.
                    // Only an exact, case-sensitive "Y" counts as success. Null or any other value
                    // is reported as CANCELED, for example when the close button or back key is
                    // used before the page reports. An empty message is given a default text.
                    setOnDismissListener {
                        Handler(Looper.getMainLooper()).post {
                            if (TextUtils.equals("Y", queryParameterResult)) {
                                LoggerImpl.d(null, "[AdultConfirm] authorization success")
                                if (TextUtils.isEmpty(queryParameterResultMsg)) {
                                    queryParameterResultMsg = "authorization success"
                                }
                                result = ResultAPI(ResultAPI.SUCCESS, Code.Success, queryParameterResultMsg)
                            } else {
                                LoggerImpl.d(null, "[AdultConfirm] authorization failed")
                                if (TextUtils.isEmpty(queryParameterResultMsg)) {
                                    queryParameterResultMsg = "user canceled"
                                }
                                result = ResultAPI(ResultAPI.CANCELED, Code.AuthUserCanceled, queryParameterResultMsg)
                            }
                            listener?.onAuthAdultConfirm(result)
                            queryParameterResult = null
                            queryParameterResultMsg = null
                        }
                    }

                    // This post is queued before the one at the end of the lambda. The content
                    // view is therefore set before super.show() runs on the same looper.
                    Handler(Looper.getMainLooper()).post {
                        mWebView = createWebView(context, authUrl, jsonBody.toString())
                        setContentView(createBaseView(context, mWebView, backImg, closeImg))
                    }
                } else if (responseResult.uppercase(Locale.US) == "N") {
                    LoggerImpl.d(null, "[AdultConfirm] onRequestNetworkTaskListener skip")
                    // The server said no verification is needed, so the outcome is success without
                    // opening the WebView.
                    result = ResultAPI(ResultAPI.SUCCESS, Code.Success, "adult confirm skip")
                } else {
                    LoggerImpl.w(null, "[AdultConfirm] onRequestNetworkTaskListener failed")
                    result = ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthServerResponseNotSuccessful, errorMessage)
                }
            } else {
                LoggerImpl.w(null, "[AdultConfirm] onRequestNetworkTaskListener network error")
                result = ResultAPI(ResultAPI.NETWORK, Code.AuthNetworkErrorRequestAdultConfirm, "[AdultConfirm] onRequestNetworkTaskListener network error")
            }

            // Trace for "Y": result is still UNKNOWN, so the dialog is shown. Trace for "N":
            // result is SUCCESS, so the listener is called and the dialog never opens.
            Handler(Looper.getMainLooper()).post {
                if (result.errorCode != ResultAPI.UNKNOWN) {
                    listener?.onAuthAdultConfirm(result)
                } else {
                    super.show()
                }
            }
        }
    }


    // Turns each pixel black or white by luminance and raises its alpha by 200 (capped at 255).
    private fun convertBlackNWhite(bitmap: Bitmap): Bitmap {
        // A bitmap decoded from resources is usually immutable, so a mutable ARGB_8888 copy is
        // made before setPixel. Width and height read from the source match the copy.
        val mutableBitmap = if (bitmap.isMutable) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val width = bitmap.width
        val height = bitmap.height
        for (x in 0 until width) {
            for (y in 0 until height) {
                val color = mutableBitmap.getPixel(x, y)

                val A = Color.alpha(color)
                val R = Color.red(color)
                val G = Color.green(color)
                val B = Color.blue(color)

                // Example pixel R=G=B=200: gray = 59.98 + 117.4 + 22.8 ≈ 200, which is above 128,
                // so the pixel becomes white. A value of exactly 128 or lower becomes black.
                val gray = (0.2999 * R + 0.587 * G + 0.114 * B).toInt()

                val newcolor = if (gray > 128) 0xFF else 0x00

                // Example: alpha 0 becomes 200, while alpha 255 becomes 455 and is capped to 255.
                // Faint edges therefore become mostly opaque.
                val newA = (A + 200).let { if (it > 0xFF) 0xFF else it }

                mutableBitmap.setPixel(x, y, Color.argb(newA, newcolor, newcolor, newcolor))
            }
        }

        return mutableBitmap
    }

    /**
     * Builds a vertical layout: a black toolbar holding the back and close buttons, which split
     * its width equally by weight 1, with the WebView below it.
     */
    internal fun createBaseView(context: Context, webView: WebView?, backImg: Bitmap, closeImg: Bitmap): View {
        val baseView = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.TOP
        }

        val toolbarView = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            setBackgroundColor(Color.BLACK)
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        mBackButton.apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
            setImageBitmap(backImg)
            // Goes back only when the WebView has history; otherwise the tap does nothing.
            setTouchEffect {
                if (webView?.canGoBack() == true) {
                    webView.goBack()
                }
            }
        }

        mCloseButton.apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
            setImageBitmap(closeImg)
            setTouchEffect {
                // Dismissing fires the dismiss listener. Without a stored "Y" result, this reports
                // as user canceled.
                dismiss()
            }
        }

        toolbarView.addView(mBackButton)
        toolbarView.addView(mCloseButton)

        baseView.addView(toolbarView)
        baseView.addView(webView)

        return baseView
    }

    @SuppressLint("SetJavaScriptEnabled")
    internal fun createWebView(context: Context, strURL: String, postString: String): WebView {
        val webView = WebView(context).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

            // --- WebView 기본 설정
            setInitialScale(0)
            setPadding(0, 0, 0, 0)
            settings.setLoadWithOverviewMode(true)
            settings.builtInZoomControls = true
            settings.useWideViewPort = true
            // --- WebView 설정
            settings.javaScriptEnabled = true
            // No caching, so each load fetches the verification page again.
            settings.cacheMode = WebSettings.LOAD_NO_CACHE

            // WebViewCallBack is an inner class. It reads and writes this dialog's query fields,
            // mWebView and mBackButton.
            webViewClient = WebViewCallBack(context)

            webChromeClient = object : WebChromeClient() {
                // Page alerts are shown as a native dialog that cannot be cancelled.
                // result.confirm() runs on OK, and returning true tells the WebView the alert was
                // handled.
                override fun onJsAlert(view: WebView, url: String, message: String, result: android.webkit.JsResult): Boolean {
                    LoggerImpl.d(null, "[AdultConfirm] onJsAlert: $message")
                    AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok
                        ) { _, _ -> result.confirm()
                        }
                        .setCancelable(false)
                        .create()
                        .show()
                    return true
                }
            }
        }

        // If UTF-8 encoding throws, the block yields null. The elvis operator then falls back to a
        // plain loadUrl with no body, so the identity fields are not sent.
        try {
            postString.toByteArray(charset("UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            LoggerImpl.w(null, "[AdultConfirm] showWebView error: $e")
            null
        }?.let {
            webView.postUrl(strURL, it)
        } ?: webView.loadUrl(strURL)

        return webView
    }

    /**
     * Back key: steps back in web history if possible, else dismisses the dialog. The key is
     * consumed even when mWebView is still null. Other keys go to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            LoggerImpl.v(null, "[AdultConfirm] onKeyDown: ACTION_DOWN")

            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    mWebView?.let {
                        if (it.canGoBack()) {
                            it.goBack()
                        } else {
                            dismiss()
                        }
                    }
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Called each time the dialog's window regains focus, passing its decor view.
        if (hasFocus) {
            Android.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }
    }

    /**
     * Hooks the dialog's WebView callbacks. It shows a progress dialog while pages load and
     * catches the page's result URL.
     */
    inner class WebViewCallBack(var context: Context) : HiveWebViewClient() {
        /**
         * Built on first use from the dialog's context. It can be cancelled by the user.
         */
        private val webProgressDialog: ProgressDialog by lazy {
            ProgressDialog(context).apply {
                setMessage("loading...")
                setCancelable(true)
            }
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            LoggerImpl.w("[AdultConfirm] (Deprecated) onReceivedError errorCode: $errorCode, $description, failingUrl: $failingUrl")
            if(webProgressDialog.isShowing)
                webProgressDialog.dismiss()
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame failures close the progress dialog. A failing image or script does
            // not hide the loading indicator.
            if (request.isForMainFrame) {
                LoggerImpl.w("[AdultConfirm] onReceivedError errorCode: ${error.errorCode}, ${error.description}, failingUrl: ${request.url}")
                if(webProgressDialog.isShowing)
                    webProgressDialog.dismiss()
            }
            super.onReceivedError(view, request, error)
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            if (request.isForMainFrame) {
                LoggerImpl.d("[AdultConfirm] onReceivedHttpError statusCode: ${errorResponse.statusCode}, failingUrl: ${request.url}")
                if(webProgressDialog.isShowing)
                    webProgressDialog.dismiss()
            }
            super.onReceivedHttpError(view, request, errorResponse)
        }

        /**
         * Closes the progress dialog, then leaves the SSL decision to the HiveWebViewClient
         * superclass.
         */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            LoggerImpl.d("[AdultConfirm] onReceivedSslError errorCode: ${error.primaryError}, failingUrl: ${error.url}")
            if(webProgressDialog.isShowing)
                webProgressDialog.dismiss()
            super.onReceivedSslError(view, handler, error)
        }

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[AdultConfirm] schemeEvent")
            try {
                val uri = Uri.parse(scheme.url)
                if (uri.scheme == "c2s" && uri.host == "adultAuthResult") {

                    queryParameterResult = uri.getQueryParameter("result")
                    queryParameterResultMsg = uri.getQueryParameter("result_msg")

                    LoggerImpl.d("[AdultConfirm] queryParameterResult : ${queryParameterResult}")
                    LoggerImpl.d("[AdultConfirm] queryParameterResultMsg : ${queryParameterResultMsg}")

                    dismiss()
                    return true
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AdultConfirm] schemeEvent error: $e")
            }
            return false
        }

        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            LoggerImpl.d("[AdultConfirm] shouldOverrideUrlLoading WebResourceRequest : ${request.url}")
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            LoggerImpl.d("[AdultConfirm] shouldOverrideUrlLoading url : $url")
            return super.shouldOverrideUrlLoading(view, url)
        }

        override fun onLoadResource(view: WebView, url: String) {
            LoggerImpl.d("[AdultConfirm] onLoadResource url : $url")
            super.onLoadResource(view, url)
        }

        /**
         * Refreshes the back button after each load. It is enabled with its filter cleared when
         * there is history, otherwise disabled and tinted dark gray over its drawn pixels.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d("[AdultConfirm] onPageFinished url: $url")

            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }

            if(mWebView?.canGoBack() == true) {
                mBackButton.apply {
                    isEnabled = true
                    drawable.clearColorFilter()
                }
            } else {
                mBackButton.apply {
                    isEnabled = false
                    drawable.setColorFilter(0xFF444444.toInt(), PorterDuff.Mode.SRC_ATOP)
                }
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d(null, "[AdultConfirm] onPageStarted url : $url")
            // The show call is posted to the main looper rather than made directly. A later
            // onPageFinished or error callback dismisses it.
            webProgressDialog.let {
                Handler(Looper.getMainLooper()).post {
                    it.show()
                }
            }
            super.onPageStarted(view, url, favicon)
        }
    }
}
