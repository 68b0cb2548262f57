/*
 * Signs a user in through a provider's login web page and then checks the returned access token
 * against the provider's user-info API before marking the user as logged in. login() either
 * re-verifies a stored token or opens a WebView screen; a JavaScript bridge stores the page's
 * result, and onDestroy passes the token to verifyAccessToken or reports a cancel. isLoginProgress
 * is set before either path and cleared by each outcome, so overlapping logins are refused.
 * Success stores userToken, providerUserId and isLogIn; a non-200 verification or logout clears
 * them. The "@isTest" setting chooses stage or production hosts, and profile and friends calls
 * always report not supported.
 */
package com.galvivo.authv4.provider

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import app.hive.NetworkSync
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal object AuthV4ProviderWeverse : AuthV4ProviderAdapter(AuthV4.ProviderType.WEVERSE) {
    /**
     * Only the exact string "true" selects the stage hosts; a missing key or any other value means
     * production. Because the delegate is lazy, the value is read once and then kept.
     */
    private val isTest by lazy { providerJsonObject.optString(KEY_isTest, "false") == "true" }
    private val weverseLoginUrl get() = if (isTest) "$WEVERSE_LOGIN_ACCOUNT_STAGE$WEVERSE_LOGIN_WEBVIEW" else "$WEVERSE_LOGIN_ACCOUNT$WEVERSE_LOGIN_WEBVIEW"
    private val weverseOpenApiUrl get() = if (isTest) "$WEVERSE_OPENAPI_STAGE$OPENAPI_V1$OPENAPI_USER" else "$WEVERSE_OPENAPI$OPENAPI_V1$OPENAPI_USER"
    /**
     * Set before the stored token is reused or the web screen opens, and reset on every verify
     * outcome and on the cancel path in onDestroy. Any login() call made in between gets
     * IN_PROGRESS.
     */
    private var isLoginProgress = false

    private const val KEY_clientId = "@clientId"
    /**
     * The first read also copies the value into providerAppId. A missing key gives an empty
     * string, which makes isProvisionalKey() return false.
     */
    private val CLIENT_ID by lazy {
        val ci = providerJsonObject.optString(KEY_clientId, "")
        myProviderInfo.providerAppId = ci
        ci
    }

    private const val KEY_isTest = "@isTest"

    private const val WEVERSE_LOGIN_WEBVIEW = "/login/webview"
    private const val WEVERSE_LOGIN_ACCOUNT = "https://account.weverse.io"
    private const val WEVERSE_LOGIN_ACCOUNT_STAGE = "https://account-stage.weversedev.io"
    private const val WEVERSE_OPENAPI = "https://accountapi.weverse.io"
    private const val WEVERSE_OPENAPI_STAGE = "https://accountapis.weversedev.io"
    private const val OPENAPI_V1 = "/openapi/v1"
    private const val OPENAPI_USER = "/user/me"

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w("[Provider Weverse] getProfile() - not supported.")
        // Posting means the listener is never called before getProfile() returns.
        mainThreadHandler.post {
            listener?.run {
                onProviderGetProfileListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WeverseNotSupported, "[Provider Weverse] getProfile() - not supported."))
            }
        }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w("[Provider Weverse] getFriends() - not supported.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WeverseNotSupported, "[Provider Weverse] getFriends() - not supported."), null)
        }
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i("[Provider Weverse] Weverse Login")

        // Checked before the progress flag is set, so a missing client id leaves no login marked
        // as running.
        if (isProvisionalKey() == false) {
            toMainThread(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"), listener)
            return
        }

        if (isLoginProgress == true) {
            LoggerImpl.w("[Provider Weverse] login in progress")
            toMainThread(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4WeverseInProgressLoginLogout, "[Provider Weverse] login in progress"), listener)
            return
        }

        // A non-blank stored token with isLogIn true skips the web page and is only re-verified. A
        // null or blank token falls through to the web login.
        userToken?.let { token ->
            if (isLogIn && !token.isBlank()) {
                LoggerImpl.d("[Provider Weverse] login userToken exist.")

                isLoginProgress = true
                verifyAccessToken(token, listener)
                return
            }
        }

        isLoginProgress = true
        val extras = Intent().apply { putExtra("hive_ui_clear_background", true) }
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), extras, object : OnActivityLifecycle() {
            // Filled by the JavaScript bridge and read in onDestroy. Each login launch gets its
            // own copies.
            var inStorageCode: Int? = null
            var inStorageMessage: String? = null
            var inStorageAccessToken: String? = null
            var inStorageRefreshToken: String? = null
            @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                // close button
                val bottomCloseButton = ImageView(activity).apply { setImageBitmap(convertBlackNWhite(BitmapFactory.decodeResource(activity.resources, android.R.drawable.ic_menu_close_clear_cancel))) }
                bottomCloseButton.setPadding(20, 20, 20, 20)
                // Closing here stores no token, so onDestroy reports a cancel.
                bottomCloseButton.setOnClickListener { activity.finish() }
                val bottomCloseLayout = LinearLayout(activity).apply { layoutParams = ViewGroup.LayoutParams(-1, -2); gravity = Gravity.END; setBackgroundColor(Color.WHITE) }
                bottomCloseLayout.addView(bottomCloseButton)

                // login web view
                val webview = WebView(activity).apply { layoutParams = ViewGroup.LayoutParams(-1, -1); settings.javaScriptEnabled = true }
                // The loaded page calls weverseAccountResult on the object registered under this
                // name.
                webview.addJavascriptInterface(JavaScriptExtension(activity), "weverseWebkit")
                webview.webChromeClient = WebChromeClient()
                webview.webViewClient = WebViewClient()
                // Reading CLIENT_ID here can be its first read, which also sets providerAppId.
                webview.loadUrl("$weverseLoginUrl?client_id=$CLIENT_ID")

                // main layout
                val mainLayout = LinearLayout(activity).apply { layoutParams = ViewGroup.LayoutParams(-1, -1); orientation = LinearLayout.VERTICAL }
                mainLayout.addView(bottomCloseLayout)
                mainLayout.addView(webview)

                activity.setContentView(mainLayout)
            }

            private fun convertBlackNWhite(thumbnail: Bitmap): Bitmap {
                // setPixel needs a mutable bitmap, so an immutable one is copied to ARGB_8888
                // first.
                val bitmap = if (thumbnail.isMutable()) thumbnail else thumbnail.copy(Bitmap.Config.ARGB_8888, true)
                bitmap.apply {
                    for (x in 0 until width) {
                        for (y in 0 until height) {
                            val pixelColor = getPixel(x, y)
                            val pixelAlpha = Color.alpha(pixelColor)
                            val pixelRed = Color.red(pixelColor)
                            val pixelGreen = Color.green(pixelColor)
                            val pixelBlue = Color.blue(pixelColor)
                            // Example: RGB (100,100,100) gives gray 100. Because that is below
                            // 128, the pixel becomes white.
                            val pixelGray = (pixelRed * 0.2999 + pixelGreen * 0.587 + pixelBlue * 0.114).toInt()
                            // The threshold inverts the icon: dark pixels turn white and light
                            // pixels turn black.
                            val originalGray = if (pixelGray < 128) 255 else 0
                            // Alpha is raised by 200 and capped at 255. Alpha 30 becomes 230, and
                            // alpha 60 becomes 255.
                            setPixel(x, y, Color.argb(if (pixelAlpha + 200 > 255) 255 else pixelAlpha + 200, originalGray, originalGray, originalGray))
                        }
                    }
                }
                return bitmap
            }

            override fun onDestroy(activity: Activity) {
                // The token is verified only when isCalledFinish() is true and a non-blank token
                // was stored. Otherwise the cancel carries the stored code and message, which are
                // null if the page never answered.
                if (isCalledFinish() && inStorageAccessToken.let { token -> token != null && !token.isBlank() } == true) {
                    inStorageAccessToken?.let { token -> verifyAccessToken(token, listener) }
                } else {
                    // add error info about inStorageCode & inStorageMessage
                    val result = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4WeverseLoginCancel, "Weverse Login canceled due to other error. - $inStorageCode / $inStorageMessage")
                    isLoginProgress = false
                    toMainThread(result, listener)
                }
            }


            //region JavaScriptExtension
            inner class JavaScriptExtension(val activity: Activity) {
                @JavascriptInterface
                fun weverseAccountResult(code: Int, message: String, accessToken: String, refreshToken: String) {
                    LoggerImpl.i("[Provider Weverse] weverseAccountResult :     \ncode: $code,     \nmessage: $message")

                    inStorageCode = code
                    inStorageMessage = message

                    // Code 200 closes the screen and keeps the token for onDestroy to verify. Any
                    // other code clears the token, so onDestroy reports a cancel.
                    if (code == 200) {
                        activity.finish()
                        inStorageAccessToken = accessToken
                    } else {
                        inStorageAccessToken = null
                    }
                    inStorageRefreshToken = refreshToken
                }
            }
            //endregion
        })
    }

    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        // Both overloads behave the same way; bRemoveProviderAlso is not read.
        AuthV4ProviderWeverse.logout(logoutListener)
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i("[Provider Weverse] Weverse Logout")

        // Only local state is cleared; no request is sent to the provider.
        userToken = null
        myProviderInfo.providerUserId = ""
        isLogIn = false
        toMainThread(ResultAPI(), listener)
    }

    override fun isProvisionalKey(): Boolean {
        return !CLIENT_ID.isNullOrBlank()
    }

    private fun verifyAccessToken(accessToken: String, listener: ProviderLoginListener) {
        LoggerImpl.i("[Provider Weverse] verifyAccessToken")
        LoggerImpl.iL("    clientId: ${CLIENT_ID}")

        // The call runs on the IO dispatcher so the blocking request stays off the main thread,
        // and results reach the listener through toMainThread.
        CoroutineScope(Dispatchers.IO).launch {
            // The client id and the token are sent as headers on a GET to the user-info endpoint.
            val response: Response = NetworkSync.performRequest(Request(weverseOpenApiUrl, Request.HttpMethod.GET, linkedMapOf("X-BENX-CI" to CLIENT_ID, "Authorization" to "Bearer ${accessToken}"), Request.ContentType.JSON))
            LoggerImpl.d("[Provider Weverse] verifyAccessToken response: $response")

            // A missing or unparseable body becomes an empty object, so the opt* reads below
            // return their defaults.
            val obj = response.content?.let { runCatching { JSONObject(String(it)) }.getOrNull() } ?: JSONObject()
            if (response.httpStatusCode == 200) {
                val userKey = obj.optString("userKey")
                val isValidated = obj.optBoolean("isValidated", false)
                LoggerImpl.d("[Provider Weverse] verifyAccessToken userKey: $userKey / isValidated: $isValidated")

                // Both a true isValidated and a non-blank userKey are needed. Failing here does
                // not clear the stored token, unlike the non-200 branch.
                if (isValidated && !userKey.isBlank()) {
                    myProviderInfo.providerUserId = userKey
                    userToken = accessToken
                    isLogIn = true

                    val result = ResultAPI()
                    isLoginProgress = false
                    toMainThread(result, listener)
                } else {
                    val result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4WeverseResponseFailLogin, "Weverse Login error - userKey not found")
                    isLoginProgress = false
                    toMainThread(result, listener)
                }
            } else {
                // weverse login verify result fail
                val code = obj.optInt("code")
                val message = obj.optString("message")
                val msg = "[Provider Weverse] verifyAccessToken verify failed(${response.httpStatusCode}) $code / $message"
                LoggerImpl.w(msg)

                // Any non-200 status clears the stored login, so the next login() opens the web
                // page again.
                userToken = null
                myProviderInfo.providerUserId = ""
                isLogIn = false

                val result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4WeverseNetworkError, msg)
                isLoginProgress = false
                toMainThread(result, listener)
            }
        }
    }
}
