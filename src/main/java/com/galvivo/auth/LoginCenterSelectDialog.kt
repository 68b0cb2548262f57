/*
 * Shows a full-screen WebView that posts the form data as UTF-8 when shown and watches each
 * navigation. Web addresses load normally. The first non-web address ends the page with its vid
 * query, and dismissing ends it with null. The isFinished flag lets the listener hear at most
 * once.
 */
package com.galvivo.auth

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The login center's account selection page: posts postData to url and reports the vid the
 * page ends with (a non-http address whose "vid" query holds the selection). Closing the dialog
 * without a selection reports null.
 */
class LoginCenterSelectDialog(
    activity: Activity,
    private val url: String,
    private val postData: String,
    private val listener: AuthLoginCenterSelectDialogListener
) : Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen) {

    interface AuthLoginCenterSelectDialogListener {
        fun onWebViewFinish(select: String?)
    }

    private val webView = WebView(activity)
    private var isFinished = false

    init {
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return false
                }
                // getQueryParameter returns null when the address has no vid, so the listener can
                // get null even from a page that finished.
                finish(Uri.parse(url).getQueryParameter("vid"))
                // Dismissing fires the dismiss listener's finish(null), which the flag makes a
                // no-op because finish already ran with the vid.
                dismiss()
                return true
            }
        }
        setContentView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setOnDismissListener { finish(null) }
    }

    override fun show() {
        // The post is started before the dialog appears, and again on every call to show.
        webView.postUrl(url, postData.toByteArray(Charsets.UTF_8))
        super.show()
    }

    private fun finish(select: String?) {
        if (isFinished) return
        isFinished = true
        listener.onWebViewFinish(select)
    }
}
