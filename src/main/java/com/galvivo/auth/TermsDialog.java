/*
 * Shows a web page in a full-screen dialog with no action bar. The address is set with setUrl and
 * loaded only when show is called, so it has to be set before showing.
 */
package com.galvivo.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Full-screen dialog that shows the terms page at {@link #getUrl()}.
 */
public class TermsDialog extends Dialog {

    private final WebView webView;
    private String url = "";

    public TermsDialog(Activity activity) {
        super(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        webView = new WebView(activity);
        // A plain WebViewClient keeps followed links inside this web view instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        // Null becomes an empty string, so url is never null.
        this.url = url == null ? "" : url;
    }

    @Override
    public void show() {
        // Loaded on every show, so reopening the dialog reloads the page from the current url.
        webView.loadUrl(url);
        super.show();
    }

    /**
     * The page fills the dialog, so a new configuration only needs a new layout pass.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        webView.requestLayout();
    }
}
