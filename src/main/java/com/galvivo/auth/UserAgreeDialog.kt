/*
 * Activity whose mode is chosen by the intent action, and both modes end in finish. In the
 * permission mode it requests whatever CheckPermission reports as denied and then notifies
 * CheckPermission. In the agreement mode it loads a page in a WebView and watches for a navigation
 * away from http(s). It saves that address and the agreement version to Property, then reports
 * once through AuthImpl's after-agreement listener.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvivo.base.Property
import com.galvivo.permission.CheckPermission

/**
 * Started two ways. With CHECK_PERMISSION_ACTION it asks for the denied permissions and reports
 * to CheckPermission's listener. Otherwise it shows the agreement page ("url"); the page ends at
 * a non-http address (the agreement scheme, kept for the agreement log), after which
 * initialization goes on as agreed. Leaving the page goes on as not agreed.
 */
class UserAgreeDialog : Activity() {

    /**
     * Set by the first onAgreementFinish call, so a later back press or another scheme navigation
     * cannot report the outcome a second time.
     */
    private var isFinished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent?.action == CheckPermission.CHECK_PERMISSION_ACTION) {
            val denied = CheckPermission.getDeniedPermissionList(this)
            if (denied.isEmpty()) {
                onPermissionFinish()
            } else {
                // The answer comes back in onRequestPermissionsResult under
                // PERMISSION_REQUEST_CODE, and the activity stays open until then.
                requestPermissions(denied, PERMISSION_REQUEST_CODE)
            }
            return
        }

        val webView = WebView(this)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning false lets the web view load ordinary pages itself; every other scheme
                // is intercepted below.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return false
                }
                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_SCHEME_DATA, url)
                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_AGREED_EVER, "true")
                // A missing agreement_version extra is stored as the text "0".
                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_VERSION, intent.getIntExtra("agreement_version", 0).toString())
                // Written out before onAgreementFinish, so the stored agreement is on disk before
                // initialization goes on.
                Property.INSTANCE.writeProperties()
                onAgreementFinish(true)
                // True stops the web view from trying to load the non-http address itself.
                return true
            }
        }
        setContentView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // An agreement with only its extra (SMS) page opens that page.
        webView.loadUrl(intent.getStringExtra("url")?.takeIf { it.isNotBlank() } ?: intent.getStringExtra("agreement_ex_url") ?: "")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // The grant results are not inspected, so the listener is told the check ended whether
            // or not anything was granted.
            onPermissionFinish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (intent?.action != CheckPermission.CHECK_PERMISSION_ACTION) {
            onAgreementFinish(false)
        } else {
            super.onBackPressed()
        }
    }

    private fun onPermissionFinish() {
        CheckPermission.checked()
        CheckPermission.getListener()?.onAuthCheckPermissionListener()
        finish()
    }

    private fun onAgreementFinish(isAgreed: Boolean) {
        if (isFinished) return
        isFinished = true
        AuthImpl.getInternalAfterAgreementListener()?.let {
            if (isAgreed) {
                AuthImpl.withoutLocalAgreeShow(it)
            } else {
                it.onFinish(AuthImpl.ON_AGREEMENT_UI_FINISH_DO_PGS_LOGIN_PROC, false)
            }
        }
        finish()
    }

    companion object {
        private const val PERMISSION_REQUEST_CODE = 2001
    }
}
