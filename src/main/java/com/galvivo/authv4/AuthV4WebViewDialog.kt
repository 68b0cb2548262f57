/*
 * Shows a full-screen translucent dialog that hosts a web view, loads an auth page by GET or POST,
 * and reports how the flow ended through a listener. The constructor builds the dialog with a
 * WebViewCallBack client. show() then starts the load and posts the dialog's show to the main
 * thread. The callback drives a progress dialog, switches to a mirror URL if a page does not
 * finish within the connect timeout, and turns matching custom-scheme navigations into a stored
 * result in select or into actions from handleHiveScheme. Every way of closing goes through
 * AuthV4Dialog.dismiss. It reports either onWebViewFinish(select) or onReceivedError once, based
 * on the shared error fields, and then drops the listener.
 */
package com.galvivo.authv4

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import app.endpoint.EndpointResolver

import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.HivePicture
import com.galvivo.ui.DialogResizer
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.view.HiveAnimationButton

import java.io.UnsupportedEncodingException

/**
 * Only the full constructor creates webViewDialog and webView. After the one-argument constructor,
 * show(), loadWebView() and internalBackPressed() would touch uninitialized lateinit properties;
 * only dismiss() and isShowing check for that.
 */
internal open class AuthV4WebViewDialog {
    /**
     * Exactly one of these is called, at most once per dialog, from AuthV4Dialog.dismiss; the
     * listener reference is cleared afterwards.
     */
    interface AuthV4WebViewDialogListener {
        fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?)

        fun onWebViewFinish(scheme: String?)
    }

    /**
     * TYPE_NONE hides the close button, TYPE_NORMAL gives it the dark animated drawables, and
     * TYPE_THEME leaves it as the layout defines it.
     */
    enum class CloseButtonType {
        TYPE_NONE, TYPE_NORMAL, TYPE_THEME
    }

    internal var activity: Activity
    internal lateinit var webView: HiveWebView
    internal lateinit var webViewDialog: AuthV4Dialog
    /**
     * Created lazily in onPageStarted and dismissed on page finish, load error, timeout or back
     * press.
     */
    internal var webProgressDialog: ProgressDialog? = null
    /**
     * A non-blank value makes loadWebView send a POST instead of a GET.
     */
    internal var postData: String? = null
    /**
     * The timeout handler may replace this with a mirror endpoint, and later loads use the
     * replacement.
     */
    internal var url = ""
    /**
     * Together with host, a navigation whose scheme and host both match ends the dialog with that
     * URL as its result.
     */
    internal var scheme: String? = null
    internal var host: String? = null
    internal var closeButtonType: CloseButtonType = CloseButtonType.TYPE_NORMAL
    internal var loadingText: String? = "Loading..."
    internal var authV4WebViewDialogListener: AuthV4WebViewDialogListener? = null
    private var dialogResizer: DialogResizer? = null
    /**
     * The URL passed to onWebViewFinish; it stays null when the dialog is closed by the close
     * button or back key before any scheme event sets it.
     */
    private var select: String? = null
    /**
     * Zero means no error; onReceivedError sets a nonzero code, which makes dismissal report an
     * error instead of a finish.
     */
    internal var webViewErrorCode = 0
    internal var webViewDescription: String? = null
    internal var webViewFailingUrl: String? = null
    /**
     * Reflects the real dialog state, and is false until the dialog has been created.
     */
    open var isShowing: Boolean = false
        get() = if (::webViewDialog.isInitialized) webViewDialog.isShowing else false
        internal set

    internal constructor(activity: Activity) {
        this.activity = activity
        this.loadingText = Resource.getString("hive_useragree_dialog_loading")
    }

    internal constructor(activity: Activity, url: String, postData: String, scheme: String?, host: String?, buttonType: CloseButtonType, onPostWebViewListener: AuthV4WebViewDialogListener) {
        LoggerImpl.iL(AuthV4.TAG, "[AuthV4WebViewDialog] \nurl : ${url}\npostData : ${postData}")
        LoggerImpl.iR(AuthV4.TAG, "[AuthV4WebViewDialog] \nurl : ${url}")
        this.activity = activity
        this.url = url
        // Blank input such as "  " is stored as "", so loadWebView chooses GET for it.
        this.postData = if (postData.isBlank()) "" else postData
        this.scheme = scheme
        this.host = host
        this.closeButtonType = buttonType
        this.authV4WebViewDialogListener = onPostWebViewListener
        this.loadingText = Resource.getString("hive_useragree_dialog_loading")

        // Must come after closeButtonType is assigned, because createWebViewDialog reads it to set
        // up the close button.
        webViewDialog = createWebViewDialog(WebViewCallBack())

        // Immersive mode is applied only when the URL equals one of these two endpoint paths
        // exactly.
        if (url == EndpointResolver.AuthHosts.viewIdpPath || url == EndpointResolver.AuthHosts.viewSelectIdpPath) {
            // Keeps the navigation bar hidden in sticky immersive mode on the IdP pages
            var uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

            webViewDialog.window?.decorView?.systemUiVisibility = uiOptions
            webViewDialog.window?.decorView?.setOnSystemUiVisibilityChangeListener(object: View.OnSystemUiVisibilityChangeListener {
                override fun onSystemUiVisibilityChange(visibility: Int) {
                    // Whenever the reported visibility lacks the fullscreen flag, for example
                    // after the user swipes the system bars into view, the hide-navigation and
                    // sticky-immersive flags are applied again.
                    if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        webViewDialog.window?.decorView?.systemUiVisibility = uiOptions
                    }
                }
            })
        }
    }

    /**
     * For example, postData "a=1&b=2" is sent as the body of a POST to url, while null or blank
     * postData loads url with a plain GET.
     */
    fun loadWebView() {
        if (postData.isNullOrBlank()) {
            webView.loadUrl(url)
        } else {
            try {
                webView.postUrlCI(url, postData?.toByteArray())
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A transparent background lets the dialog's dimmed backdrop show through. JavaScript must be
     * enabled for the javascript: URLs used by the picture callback, and LOAD_NO_CACHE makes every
     * load fetch fresh content.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setWebViewSettings(webViewClient: HiveWebViewClient) {
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.getSettings().setBuiltInZoomControls(true)
        webView.getSettings().setUseWideViewPort(true)
        webView.getSettings().setDefaultTextEncodingName("UTF-8")
        webView.setPadding(0, 0, 0, 0)
        webView.setWebViewClient(webViewClient)
        webView.getSettings().setJavaScriptEnabled(true)
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE)
    }

    internal fun createWebViewDialog(webViewClient: HiveWebViewClient): AuthV4Dialog {
        val dialog = AuthV4Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        val backgroundColor = ColorDrawable(Color.BLACK)
        // Alpha 204 out of 255 makes the black backdrop about 80 percent opaque.
        backgroundColor.alpha = 204
        dialog.window?.setBackgroundDrawable(backgroundColor)


        dialog.setContentView(Resource.getLayoutId(activity, "hive_authv4_dialog"))

        // The resizer is started and stopped by onResume and onPause.
        dialogResizer = DialogResizer(dialog)

        // These casts throw if the layout lacks these ids or uses other view types for them.
        webView = dialog.findViewById<View>(Resource.getViewId(activity, "hive_authv4_webview")) as HiveWebView
        val progressBar: ProgressBar = dialog.findViewById<View>(Resource.getViewId(activity, "hive_authv4_webview_spinner")) as ProgressBar
        val closeBtn: HiveAnimationButton = dialog.findViewById<View>(Resource.getViewId(activity, "hive_authv4_close_button")) as HiveAnimationButton
        when (closeButtonType) {
            CloseButtonType.TYPE_NONE -> closeBtn.visibility = View.GONE

            CloseButtonType.TYPE_NORMAL -> {
                closeBtn.setImageResource(R.drawable.authv4_social_close_btn_down_to_up_dark)
                closeBtn.offAnimationResourcesId = R.drawable.authv4_social_close_btn_up_to_down_dark
                closeBtn.onAnimationResourcesId = R.drawable.authv4_social_close_btn_down_to_up_dark
            }
            CloseButtonType.TYPE_THEME -> Unit
        }
        // The layout's spinner stays hidden, because loading is shown with the ProgressDialog from
        // onPageStarted.
        progressBar.visibility = View.GONE
        closeBtn.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                // Closing here leaves select unchanged, so the listener receives whatever result,
                // possibly null, was recorded before.
                dialog.dismiss()
            }
        })
        setWebViewSettings(webViewClient)
        return dialog
    }

    open fun dismiss() {
        if (::webViewDialog.isInitialized) {
            webViewDialog.dismiss()
        }
    }

    /**
     * Returns null both when uri is null and when the key is absent.
     */
    internal fun getQueryParameter(uri: Uri?, key: String): String? {
        return uri?.getQueryParameter(key)
    }

    /**
     * Always returns true, marking the scheme as consumed. Each host decides whether to dismiss
     * and where to redirect, and the shared tail at the end then either dismisses with the URI as
     * result or loads the redirect.
     */
    internal fun handleHiveScheme(uri: Uri): Boolean {
        LoggerImpl.iL(AuthV4.TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: " + (uri.toString() + "\n"))
        LoggerImpl.iR(AuthV4.TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: " + uri.toString().length + "\n")
        var dismiss = false
        var redirect: String? = null
        val host = uri.host
        when (host) {
            "close" -> {
                // Inside this branch the host is "close", so this always evaluates to true.
                dismiss = host.equals("close")
            }
            "login" -> {
                var sessionkey: String? = null
                var uid: String? = null
                var member: String? = null
                var profileName: String? = null
                var profileImage: String? = null
                dismiss = true
                try {
                    // The close parameter defaults to true. For example, a login URI with
                    // member=x, close=false and redirect=<page> saves the session values and loads
                    // <page> while the dialog stays open.
                    dismiss = uri.getBooleanQueryParameter("close", true)
                    sessionkey = getQueryParameter(uri, "sessionkey")
                    uid = getQueryParameter(uri, "uid")
                    val did = getQueryParameter(uri, "did")
                    member = getQueryParameter(uri, "member")
                    redirect = getQueryParameter(uri, "redirect")
                    profileName = getQueryParameter(uri, "profile_name")
                    profileImage = getQueryParameter(uri, "profile_img")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Nothing is stored unless member is non-blank; dismissal still follows the close
                // parameter either way.
                if (!member.isNullOrBlank()) {
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_UID, uid)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, sessionkey)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, member)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_PROFILE_NAME, profileName)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_PROFILE_IMG, profileImage)
                    Property.INSTANCE.writeProperties()
                }
            }
            "logout" -> {
                // Disconnection is asynchronous, so closing or redirecting happens in its
                // callback; the early return skips the shared tail below.
                AuthV4Impl.disconnect(AuthV4.ProviderType.HIVE, object : AuthV4.AuthV4DisconnectListener {
                    override fun onAuthV4Disconnect(result: ResultAPI) {
                        var logoutDismiss = true
                        var redirect: String? = null

                        try {
                            // The same close and redirect rules as login apply here, but only
                            // after the disconnect result arrives.
                            logoutDismiss = uri.getBooleanQueryParameter("close", true)
                            redirect = getQueryParameter(uri, "redirect")
                        } catch (e: Exception) {
                            e.printStackTrace()
                            redirect = null
                        }

                        if (logoutDismiss) {
                            select = uri.toString()
                            webViewDialog.dismiss()
                        } else {
                            if (!redirect.isNullOrBlank()) {
                                webView.loadUrl(redirect!!)
                            }
                        }
                    }
                })
                return true
            }
            "openbrowser" -> {
                try {
                    // By default the browser opens and the dialog stays open; any failure, such as
                    // no app able to handle the URL, closes the dialog.
                    dismiss = uri.getBooleanQueryParameter("close", false)
                    val weburl = getQueryParameter(uri, "url")

                    val browserintent: Intent = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(weburl) }
                    activity.startActivity(browserintent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    dismiss = true
                }
            }
            "getpicture" -> {
                var type = try {
                    getQueryParameter(uri, "type")
                } catch (e: Exception) {
                    e.printStackTrace()
                    "gallery"
                }
                val maxLongSize = try {
                    // A missing value gives 500, and a non-numeric value such as "abc" throws
                    // NumberFormatException and also gives 500; "800" gives 800.
                    getQueryParameter(uri, "maxLongSize")?.toInt() ?: 500
                } catch (e: Exception) {
                    e.printStackTrace()
                    500
                }
                val outputFileType = try {
                    getQueryParameter(uri, "outputFileType") ?: "JPEG"
                } catch (e: Exception) {
                    e.printStackTrace()
                    "JPEG"
                }
                val quality = try {
                    // Quality follows the same rule, defaulting to 100 when missing or not a
                    // number.
                    getQueryParameter(uri, "quality")?.toInt() ?: 100
                } catch (e: Exception) {
                    e.printStackTrace()
                    100
                }

                // This branch leaves dismiss false and redirect null, so the dialog stays open and
                // the page gets the image through its JavaScript callback.
                when (type) {
                    "camera" -> {
                        HivePicture.getPictureFromCamera(maxLongSize, outputFileType, quality,  object : HivePicture.HivePictureResultListener {
                            override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                                // The base64 result is passed as a quoted string to the page, for
                                // example getPictureCallback('<data>'). A failed result passes an
                                // empty string.
                                webView.loadUrl("javascript:window['native'].getPictureCallback('" + (when (result.isSuccess){
                                    true -> base64encodeString
                                    false -> null
                                } ?: "") + "')")
                            }
                        })
                    }
                    "gallery" -> {
                        HivePicture.getPictureFromGallery(maxLongSize, outputFileType, quality,  object : HivePicture.HivePictureResultListener {
                            override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                                webView.loadUrl("javascript:window['native'].getPictureCallback('" + (when (result.isSuccess){
                                    true -> base64encodeString
                                    false -> null
                                } ?: "") + "')")
                            }
                        })
                    }
                }

            }
            else -> {
                // Unknown hosts close the dialog and report the full URI as the result.
                dismiss = true
            }
        }
        // Only login and openbrowser reach this point with dismiss possibly false, and only login
        // can supply a redirect.
        if (dismiss) {
            select = uri.toString()
            webViewDialog.dismiss()
        } else {
            if (!redirect.isNullOrBlank()) {
                LoggerImpl.dL("[AuthV4WebViewDialog] redirect : $redirect")
                LoggerImpl.dR("[AuthV4WebViewDialog] redirect")
                webView.loadUrl(redirect)
            }
        }
        return true
    }

    /**
     * Returns true when web history consumed the back press. Otherwise it stops any load, hides
     * the progress dialog and returns false so the dialog's default back handling, which dismisses
     * it, can run.
     */
    internal open fun internalBackPressed(): Boolean {
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        }
        if (webView.isShown) {
            webView.stopLoading()
        }
        webProgressDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        return false
    }

    /**
     * Paired with onResume, so the host should forward its lifecycle calls here.
     */
    fun onPause() {
        dialogResizer?.stop()
    }

    fun onResume() {
        dialogResizer?.start()
    }

    /**
     * The load starts before the dialog appears. Posting to the main looper lets show() be called
     * from any thread.
     */
    open fun show() {
        LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] show")
        loadWebView()
        if (!webViewDialog.isShowing) {
            Handler(Looper.getMainLooper()).post { webViewDialog.show() }
        }
    }

    /**
     * Web view client whose page callbacks manage the progress dialog and timeout, and whose
     * scheme events end the dialog or call handleHiveScheme.
     */
    inner class WebViewCallBack: HiveWebViewClient() {
        /**
         * Starts true and is set false by page finish, a load error or the first timeout. Nothing
         * in this class sets it back, so the mirror switch happens at most once per dialog.
         */
        var webViewTimeoutFlag = true

        // Switches to a mirror URL when the page has not finished loading within the connect timeout
        private val timeoutHandler: Handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // Message 0 is the delayed message queued by onPageStarted; it does nothing if a
                // page already finished or failed.
                if (msg.what == 0) {
                    if (webViewTimeoutFlag) {
                        webViewTimeoutFlag = false
                        webProgressDialog?.let {
                            if (it.isShowing) {
                                it.dismiss()
                            }
                        }
                        // A null result leaves url unchanged and loads nothing further.
                        var mirror_url = EndpointResolver.resolveEndpoint(url)
                        mirror_url?.let { mirror_url ->
                            url = mirror_url
                            LoggerImpl.eL("\n[AuthV4WebView] Mirror Url: ${mirror_url}")
                            LoggerImpl.eR("\n[AuthV4WebView] Mirror Url enable")
                            if (Configuration.useLog) {
                                Android.runOnMainThread {
                                    Toast.makeText(
                                        Configuration.context,
                                        "[AuthV4WebView] Mirror Url: ${mirror_url}",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                            loadWebView()
                        }
                    }
                }
                // Ends handling by calling the default message handling after the timeout logic.
                super.handleMessage(msg)
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nonPageFinished: ${url}\n")
            // Clearing the flag makes any still-queued timeout messages no-ops.
            webViewTimeoutFlag = false
            webProgressDialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nonPageStarted: ${url}\n")
            // An already visible progress dialog is kept, so redirects during one load do not
            // stack dialogs.
            if (webProgressDialog?.isShowing != true) {
                webProgressDialog = ProgressDialog(activity).apply {
                    setMessage(this@AuthV4WebViewDialog.loadingText)
                    setCancelable(true)
                }
                webProgressDialog?.show()
            }
            // Every page start queues a timeout, with the connect timeout given in seconds, so a
            // value of 10 becomes 10000 ms.
            timeoutHandler.sendEmptyMessageDelayed(0, ConfigurationImpl.httpConnectTimeout * 1000L)
            super.onPageStarted(view, url, favicon)
        }

        /**
         * Records the error before dismissing, so AuthV4Dialog.dismiss reports onReceivedError
         * instead of onWebViewFinish.
         */
        @Suppress("deprecation")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4WebViewDialog] \nonReceivedError(Old?): ${errorCode}${description}\n")
            webViewErrorCode = errorCode
            webViewDescription = description
            webViewFailingUrl = failingUrl
            webViewTimeoutFlag = false
            webProgressDialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
            webViewDialog.dismiss()
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nschemeEvent: ${scheme.toString()}\n")
            return try {
                // Both scheme and host must equal the configured values, and a null configured
                // host only matches a null host.
                if (scheme.scheme == this@AuthV4WebViewDialog.scheme &&
                    scheme.host == this@AuthV4WebViewDialog.host
                ) {
                    select = scheme.url
                    webViewDialog.dismiss()
                    true
                } else if ("hive" == scheme.scheme || "c2shub" == scheme.scheme) {
                    handleHiveScheme(Uri.parse(scheme.url))
                } else {
                    super.schemeEvent(view, scheme)
                }
            } catch (e: Exception) {
                // Any exception while handling falls back to the default scheme handling.
                e.printStackTrace()
                super.schemeEvent(view, scheme)
            }
        }
    }

    /**
     * Inner class so that dismissal and back handling can reach the web view, the listener and the
     * stored result.
     */
    inner class AuthV4Dialog : Dialog {
        constructor(context: Context) : super(context)

        constructor(context: Context, themeResId: Int) : super(context, themeResId)

        init {
            Android.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }
        /**
         * The listener call is posted, so it runs after super.dismiss. Clearing the listener means
         * only the first dismissal reports; later ones, such as the close button after an error,
         * stay silent.
         */
        override fun dismiss() {
            if (webView.isShown) {
                webView.stopLoading()
            }
            Handler(Looper.getMainLooper()).post {
                if (authV4WebViewDialogListener != null) {
                    LoggerImpl.w(AuthV4.TAG, "[AuthV4WebViewDialog] \nCode check :::: ${webViewErrorCode}\n")
                    if (webViewErrorCode == 0) {
                        authV4WebViewDialogListener?.onWebViewFinish(select)
                    } else {
                        authV4WebViewDialogListener?.onReceivedError(
                            webViewErrorCode,
                            webViewDescription,
                            webViewFailingUrl
                        )
                    }
                    authV4WebViewDialogListener = null
                }
            }
            super.dismiss()
        }

        /**
         * Falls back to the default back behaviour only when internalBackPressed has no history to
         * go back through.
         */
        override fun onBackPressed() {
            if (!internalBackPressed()) super.onBackPressed()
        }
    }
}
