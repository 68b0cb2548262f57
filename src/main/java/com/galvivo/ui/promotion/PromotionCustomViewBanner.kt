/*
 * Shows a promotion banner: a web page inside a colored frame, with a navigation bar of previous,
 * next, refresh and close buttons. onCreateView inflates the banner layout, shows the page, then
 * wires the buttons, and onCreateWebView binds the web view and loading views by resource name. A
 * history listener stored in mWebViewHistoryListener rebuilds each button's enabled state from the
 * web view's back/forward list and the inherited backUrlIndex and forwardUrlIndex. updateButtons
 * applies that state and picks a tint from the appearance settings.
 */
package com.galvivo.ui.promotion

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.webkit.WebHistoryItem
import android.widget.ImageView
import android.widget.LinearLayout

import com.galvivo.ui.HiveWebView
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

class PromotionCustomViewBanner : PromotionView {
    /**
     * Set only in onCreateWebView; the click handlers and the history listener read it, so they
     * must not run before that call.
     */
    private lateinit var myWebView: HiveWebView
    internal lateinit var btnPrev: ImageView
    internal lateinit var btnNext: ImageView
    internal lateinit var btnRefresh: ImageView
    internal lateinit var btnClose: ImageView

    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String)
            : super(activity, webViewInfo, showAlways)

    constructor(activity: Activity, url: String)
            : super(activity, url)

    private fun initButtons() {
        val bottomLayout =
            findViewById<LinearLayout>(
                Resource.getViewId(
                    mActivity,
                    "promotion_customview_v2_bottom"
                )
            )

        val backgroundLayout =
            findViewById<LinearLayout>(
                Resource.getViewId(
                    mActivity,
                    "promotion_customview_v2_bg"
                )
            )

        btnPrev = findViewById(Resource.getViewId(mActivity, "promotion_customview_v2_btn_prev"))
        btnNext = findViewById(Resource.getViewId(mActivity, "promotion_customview_v2_btn_next"))
        btnRefresh = findViewById(
            Resource.getViewId(
                mActivity,
                "promotion_customview_v2_btn_refresh"
            )
        )
        btnClose = findViewById(Resource.getViewId(mActivity, "promotion_customview_v2_btn_close"))

        // If appearance is null, no click handlers are attached and the default colors stay; only
        // the icons and the history listener below are set up. Color.parseColor throws
        // IllegalArgumentException on a malformed color string.
        mWebViewInfo.appearance?.let {
            // The cast throws ClassCastException if the background layout's current drawable is
            // not a GradientDrawable.
            val cur = backgroundLayout.background.current
            (cur as GradientDrawable).setColor(Color.parseColor(it.frameColor))

            bottomLayout.setBackgroundColor(Color.parseColor(it.navbarColor))
            btnPrev.setColorFilter(Color.parseColor(it.frameColor))
            btnNext.setColorFilter(Color.parseColor(it.frameColor))
            btnRefresh.setColorFilter(Color.parseColor(it.frameColor))
            btnClose.setColorFilter(Color.parseColor(it.frameColor))

            btnPrev.setTouchEffect(
                changeColor = Color.parseColor(it.frameColor)
            ) {
                // goBackOrForward moves by a relative number of history steps, so an index of 0
                // would go nowhere; the check skips that case.
                if (backUrlIndex != 0) {
                    myWebView.goBackOrForward(backUrlIndex)
                }
            }

            btnNext.setTouchEffect(
                changeColor = Color.parseColor(it.frameColor)
            ) {
                if (forwardUrlIndex != 0) {
                    myWebView.goBackOrForward(forwardUrlIndex)
                }
            }

            btnRefresh.setTouchEffect(
                changeColor = Color.parseColor(it.frameColor)
            ) {
                myWebView.reload()
            }

            btnClose.setTouchEffect(
                changeColor = Color.parseColor(it.frameColor)
            ) {
                // The listener is dropped before onClose runs, so later history callbacks no
                // longer touch the buttons of a closing banner.
                if (mWebViewHistoryListener != null) {
                    mWebViewHistoryListener = null
                }
                buttonClickedListener?.onClose()
            }
        }

        btnPrev.setImageResource(
            Resource.getDrawableId(
                mActivity,
                "promotion_customview_btn_prev_vector"
            )
        )
        btnNext.setImageResource(
            Resource.getDrawableId(
                mActivity,
                "promotion_customview_btn_next_vector"
            )
        )
        btnRefresh.setImageResource(
            Resource.getDrawableId(
                mActivity,
                "promotion_customview_btn_refresh_vector"
            )
        )
        btnClose.setImageResource(
            Resource.getDrawableId(
                mActivity,
                "promotion_customview_btn_close_vector"
            )
        )

        // This is assigned after all four buttons are bound, so every callback finds them
        // initialized.
        mWebViewHistoryListener = object : PromotionWebViewHistoryListener {
            override fun checkHistoryAndUpdateButtons() {

                val history = myWebView.copyBackForwardList()
                // An empty history means no page is recorded yet; only refresh stays enabled, so a
                // first load can be retried.
                if (history.size == 0) {
                    updateButtons(btnPrev, false)
                    updateButtons(btnNext, false)
                    updateButtons(btnRefresh, true)
                    return
                }

                var isOffline = false

                val item: WebHistoryItem? = history.getItemAtIndex(history.currentIndex)
                if (item != null) {
                    val itemUrl: String = item.url
                    // A current entry ending in the error page name counts as offline, and prev,
                    // next and refresh are all disabled; close is never changed here.
                    if (itemUrl.endsWith("hive_error_embed.html")) {
                        isOffline = true
                    }
                }

                if (isOffline) {
                    updateButtons(btnPrev, false)
                    updateButtons(btnNext, false)
                    updateButtons(btnRefresh, false)
                    return
                }

                // A zero index means there is no page in that direction. For example, backUrlIndex
                // 0 with forwardUrlIndex 1 disables prev and enables next.
                if (backUrlIndex == 0) {
                    updateButtons(btnPrev, false)
                } else {
                    updateButtons(btnPrev, true)
                }

                if (forwardUrlIndex == 0) {
                    updateButtons(btnNext, false)
                } else {
                    updateButtons(btnNext, true)
                }

                updateButtons(btnRefresh, true)
            }
        }
    }

    /**
     * The enabled flag is always applied, but the tint changes only when appearance supplies a
     * color. For example, with navbarButtonInactiveColor null, a disabled button keeps its
     * previous tint.
     */
    private fun updateButtons(button: ImageView, isActive: Boolean) {
        button.isEnabled = isActive
        val color = if (isActive) {
            mWebViewInfo.appearance?.frameColor
        } else {
            mWebViewInfo.appearance?.navbarButtonInactiveColor
        }
        if (color != null) {
            button.setColorFilter(Color.parseColor(color))
        }
    }

    /**
     * The order matters: the views must exist before showWebView, and initButtons comes last
     * because its handlers and listener need the bound web view.
     */
    override fun onCreateView(url: String) {
        mRoot = inflate(
            mActivity, Resource.getLayoutId(mActivity, "promotion_customview_v2_banner"), this
        ) as PromotionView
        showWebView(url)
        initButtons()
    }

    /**
     * The returned view is the same object kept in myWebView; the spinner and progress bar are
     * stored in inherited fields.
     */
    override fun onCreateWebView(): HiveWebView {
        myWebView = findViewById(Resource.getViewId(mActivity, "promotion_customview_v2_webview"))
        promotion_view_spinner =
            findViewById(Resource.getViewId(mActivity, "promotion_view_spinner"))
        promotion_customview_loading_progress =
            findViewById(Resource.getViewId(mActivity, "promotion_customview_v2_loadingbar"))
        return myWebView
    }
}
