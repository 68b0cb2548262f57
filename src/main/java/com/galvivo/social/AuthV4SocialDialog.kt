/*
 * Shows a full-screen dialog whose web view, once the dialog is shown, posts a UTF-8 JSON body to
 * the root path. The body carries the account vid, cookies, language and theme, plus an anchor or
 * chatbot action depending on the dialog type. onCreate must run before the show listener fires,
 * because that listener and the load helpers use the lateinit web view. The inner web view client
 * shows the progress bar while a page loads and forces portrait on the chat-cs path. It also turns
 * custom-scheme links into picture requests or external intents. Dismissal stops loading and
 * reports a canceled ResultAPI to the listener on the main thread.
 */
package com.galvivo.social

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import androidx.core.widget.ContentLoadingProgressBar

import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.service.R
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Logger
import com.galvivo.ui.Scheme
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.userengagement.UserEngagementEvent

import app.endpoint.EndpointResolver
import app.hive.RequestKey

import support.json.putValue

import org.json.JSONObject

import java.util.Locale

internal class AuthV4SocialDialog: Dialog {
    /**
     * Registers the show listener here, so the POST happens on every show and only after onCreate
     * has inflated the web view.
     */
    constructor(
        activity: Activity,
        type: DialogType,
        listener: DismissListener?
    ) : super(
        activity,
        android.R.style.Theme_Black_NoTitleBar
    ) {
        this.activity = activity
        this.type = type
        this.listener = listener

        setOnShowListener {
            // All three types map to the same root path, and type only changes the body. Because
            // this when is an expression over the enum, adding a DialogType forces a branch here.
            val url = when (type) {
                DialogType.INQUIRY, DialogType.MYINQUIRY, DialogType.CHATBOT -> EndpointResolver.RootHosts.rootPath
            }
            loadUrlCI(url)
        }
        // Passes the decor view of the dialog's own window, which is null-safe if the window is
        // absent.
        Android.setOnSystemUiVisibilityChangeListener(this.window?.decorView)
    }

    constructor(
        activity: Activity,
        type: DialogType,
        additionalInfo: String,
        listener: DismissListener?
    ): this(activity, type, listener) {
        // additionalInfo is kept only for CHATBOT. For other types chatbotJsonString stays null
        // and no chatbot entry is sent.
        if(type == DialogType.CHATBOT) {
            chatbotJsonString = additionalInfo
        }
    }

    enum class DialogType(val value: String) {
        INQUIRY("inquiry"),
        MYINQUIRY("myinquiry"),
        CHATBOT("chatbot")
    }

    // 컨텐츠뷰
    private lateinit var webView: HiveWebView
    private lateinit var closeButton: HiveAnimationButton
    private lateinit var progressBar: ContentLoadingProgressBar

    private val TAG = AuthV4SocialDialog::class.java.simpleName
    private val activity: Activity
    private val listener: DismissListener?
    private val type: DialogType
    /**
     * Overwritten in onCreate with the activity's current orientation. It is restored when a page
     * other than chat-cs loads after portrait was forced.
     */
    private var originOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR

    /**
     * Null means no chatbot entry is sent. An empty string is sent as an empty param, and anything
     * else must parse as a JSON object.
     */
    private var chatbotJsonString: String? = null

    /**
     * Posting onto the web view's queue lets callers such as picture callbacks run this from any
     * thread, but the web view must already be initialized.
     */
    fun loadUrl(url: String) {
        Logger.i(TAG, "loadUrl() url = " + url)
        webView.post {
            webView.loadUrl(url)
        }
    }

    private fun loadUrlCI(url: String) {
        Logger.i(TAG, "loadUrlCI() url = " + url)
        webView.post {
            val jsonObj = JSONObject()
            // The body is built inside the posted runnable, so it reflects account and
            // configuration values at load time, not at construction.
            jsonObj.putValue(RequestKey.KEY_vid, AuthV4Impl.accountV4.vid)
            jsonObj.putValue(RequestKey.KEY_vid_type, AuthV4Impl.accountV4.vidType)
            jsonObj.putValue(RequestKey.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
            jsonObj.putValue(RequestKey.KEY_game_language, ConfigurationImpl.hiveLanguage)
            // The theme value is lowercased with Locale.US, so the result does not depend on the
            // device locale.
            jsonObj.putValue(RequestKey.KEY_hive_theme, ConfigurationImpl.hiveTheme.value.lowercase(
                Locale.US
            )
            )
            if(type == DialogType.MYINQUIRY) {
                jsonObj.putValue(RequestKey.KEY_anchor, "INQUIRIES")
            }
            // Example: "" gives param "", while "{\"a\":1}" gives a nested object. A non-JSON
            // string throws JSONException inside this runnable, before any POST.
            if(chatbotJsonString != null) {
                val chatbot = JSONObject().apply {
                    putValue(RequestKey.KEY_action,"click_chatbot")
                    if(chatbotJsonString!!.isEmpty()) {
                        putValue(RequestKey.KEY_param,chatbotJsonString!!)
                    } else {
                        putValue(RequestKey.KEY_param, JSONObject(chatbotJsonString!!))
                    }
                }.toString()
                jsonObj.putValue(RequestKey.KEY_chatbot, chatbot)
            }
            UserEngagementEvent.appendQueryParameters(jsonObj)
            val body = jsonObj.toString()
            val postData = body.toByteArray(Charsets.UTF_8)
            // The same JSON text goes out as raw UTF-8 bytes, matching the UTF-8 default encoding
            // set on the web view.
            webView.postUrlCI(url, postData)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onCreateView() {
        closeButton = findViewById(R.id.closeButton)
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                dismiss()
            }
        })
        progressBar = findViewById(R.id.progressBar)
        // The bar stays hidden until the first onPageStarted.
        progressBar.hide()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun onCreateWebView() {
        webView = findViewById(R.id.webView)
        val webClient = AuthV4SocialWebViewClient()
        webView.webViewClient = webClient
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                super.onConsoleMessage(consoleMessage)
                Logger.i(TAG, "ConsoleMessage message = ${consoleMessage?.message()}, line = ${consoleMessage?.lineNumber()}")
                return true
            }
        }
        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.domStorageEnabled = true
        webSettings.defaultTextEncodingName = "UTF-8"
        // LOAD_NO_CACHE makes every navigation, including back, fetch from the network.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    private fun showToast(message: String?) {
        // Null and blank messages are dropped. runOnUiThread makes this callable from web view
        // callbacks on any thread.
        if (message != null && !message.isBlank()) {
            activity.runOnUiThread { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * The class is inner so it can reach the dialog's activity, progress bar, orientation and
     * toast helper.
     */
    internal inner class AuthV4SocialWebViewClient : HiveWebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Logger.i(TAG, "AuthV4SocialWebViewClient onPageStarted url = " + url)
            progressBar.show()

            // handle screen orientations
            val urlWithoutParameters = getUrlWithoutParameters(url)

            // chat-cs case screen orientations should be portrait.
            if(urlWithoutParameters.endsWith(EndpointResolver.ChatCsHosts.chatCsPath)) {
                // Example: the activity was landscape, so originOrientation is landscape. A
                // chat-cs page forces portrait, and the next non-chat page finds portrait and
                // restores landscape.
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else if(activity.requestedOrientation ==  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                activity.requestedOrientation = originOrientation
            }
        }

        private fun getUrlWithoutParameters(url: String): String {
            val uri = Uri.parse(url)
            val uriBuilder = Uri.Builder()
            val scheme = uri.scheme
            val authority = uri.authority
            val path = uri.path
            uriBuilder.scheme(scheme)
                .authority(authority)
                .path(path)
            return uriBuilder.build().toString()
        }

        private fun handleGetPictureScheme(params: JSONObject) {
            LoggerImpl.i("handleGetPictureScheme [$params]")
            // Defaults are gallery, 500, JPEG and 100. A type other than camera or gallery does
            // nothing and the page gets no callback.
            val type: String = params.optString("type", "gallery")
            val maxLongSize: Int = params.optInt("maxLongSize", 500)
            val outputFileType: String = params.optString("outputFileType", "JPEG")
            val quality: Int = params.optInt("quality", 100)
            if(type == "camera") {
                HivePicture.getPictureFromCamera(maxLongSize, outputFileType, quality, object : HivePicture.HivePictureResultListener{
                    override fun onHivePictureResult(
                        result: ResultAPI,
                        base64encodeString: String?
                    ) {
                        // On failure the page's getPictureCallback receives an empty string
                        // instead of data.
                        val base64encode: String? = if(result.isSuccess) base64encodeString else null
                        loadUrl("javascript:window['native'].getPictureCallback('${base64encode ?: ""}')")
                    }
                })
            } else if(type == "gallery") {
                HivePicture.getPictureFromGallery(maxLongSize, outputFileType, quality, object : HivePicture.HivePictureResultListener{
                    override fun onHivePictureResult(
                        result: ResultAPI,
                        base64encodeString: String?
                    ) {
                        val base64encode: String? = if(result.isSuccess) base64encodeString else null
                        loadUrl("javascript:window['native'].getPictureCallback('${base64encode ?: ""}')")
                    }
                })
            }
        }

        /**
         * Shared by both error overloads so old and new WebView callbacks toast the same way.
         */
        private fun onReceivedError(errorCode: Int?, description: String?) {
            Logger.i(TAG, "AuthV4SocialWebViewClient onReceivedError error($errorCode):$description}")
            showToast("Error : $description")
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            Logger.i(TAG, "AuthV4SocialWebViewClient onPageFinished url = $url")
            progressBar.hide()
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            onReceivedError(errorCode, description)
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Subresource failures are ignored. A null request still reaches the toast.
            if (request?.isForMainFrame == false) return
            // If error is null, description.toString() yields the text "null".
            onReceivedError(error?.errorCode, error?.description.toString())
        }

        /**
         * Returning true marks the scheme as handled here, and false lets the web view load it
         * itself.
         */
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            return try {
                Logger.i(TAG, "schemeEvent url = " + scheme.url)
                val uri = Uri.parse(scheme.url)
                val uriScheme = uri.scheme
                val query = uri.query
                Logger.i("schemeEvent uriScheme = $uriScheme, query = $query")

                // query "a=1&b=2" -> {"a":"1","b":"2"}
                val params = JSONObject()
                if (query != null && !query.isBlank()) {
                    query.split("&").forEach {
                        // limit = 2 keeps any further '=' inside the value, so "a=b=c" gives a ->
                        // "b=c". Pairs with no '=' are dropped, and a repeated key keeps its last
                        // value.
                        val splitByEqual = it.split("=", limit = 2)
                        if (splitByEqual.size == 2) params.put(splitByEqual[0], splitByEqual[1])
                    }
                }

                when (uriScheme) {
                    "c2shub" -> {
                        val host = uri.host
                        val path = uri.path ?: ""
                        Logger.i("schemeEvent host = $host, path = $path")
                        // Only the getpicture host is handled in-page. Other c2shub hosts fall
                        // through to the external intent below.
                        if (host == "getpicture") {
                            handleGetPictureScheme(params)
                            return true
                        }
                    }
                    "http", "https" -> return false
                }
                // Any other scheme is handed to the system as ACTION_VIEW. If no app handles it, a
                // toast is shown and true is still returned.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    showToast("Application does not exist.")
                }
                true
            } catch (e: Exception) {
                // Any other exception, such as a parse failure, returns false so the web view
                // handles the URL.
                false
            }
        }
    }

    private var isOnClose = false
    /**
     * Every dismissal, including the close button and back key, reports CANCELED with
     * SocialCancelDismissDialog. The listener and super.dismiss are posted to the main looper, so
     * the listener runs just before the dialog actually closes.
     */
    override fun dismiss() {
        Logger.i(TAG, "dismiss()")
        // The isInitialized guard lets dismiss run even if onCreate never inflated the web view.
        if(::webView.isInitialized) {
            webView.stopLoading()
        }
        Handler(Looper.getMainLooper()).post {
            listener?.onDismiss(
                ResultAPI(
                    ResultAPI.CANCELED,
                    ResultAPI.Code.SocialCancelDismissDialog, "User Cancel"
                )
            )
            super.dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hive_authv4_social_dialog)
        // Captured before any page loads, so the value is the activity's orientation before the
        // chat-cs path can force portrait.
        originOrientation = activity.requestedOrientation
        onCreateView()
        onCreateWebView()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first walks the web view history and closes the dialog only when no previous
            // entry exists. The key is consumed in both cases.
            if(webView.canGoBackOrForward(-1)) {
                webView.goBackOrForward(-1)
            } else {
                dismiss()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Receives the single canceled result posted from dismiss.
     */
    interface DismissListener {
        fun onDismiss(result: ResultAPI)
    }
}
