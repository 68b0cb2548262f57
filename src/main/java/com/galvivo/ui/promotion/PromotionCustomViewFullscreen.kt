/*
 * A fullscreen promotion screen: a web view with a bottom bar of back, forward, refresh and close
 * buttons. onCreateView inflates the layout, calls showWebView, then initButtons, which finds the
 * buttons, tints them from the appearance settings and attaches their actions. It also installs a
 * history listener that enables or disables the buttons from the web view's back/forward list. The
 * base class's backUrlIndex and forwardUrlIndex decide both navigation steps and button states.
 */
package com.galvivo.ui.promotion

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

class PromotionCustomViewFullscreen : PromotionView {
    internal lateinit var btnPrev: ImageView
    internal lateinit var btnNext: ImageView
    internal lateinit var btnRefresh: ImageView
    internal lateinit var btnClose: ImageView
    /**
     * Set in onCreateWebView; the button actions and the history check read it, so they must not
     * run before that.
     */
    private lateinit var myWebView: HiveWebView

    constructor(activity: Activity, url: String) : super(activity, url) {}

    constructor(activity: Activity, webViewInfo: PromotionView.WebViewInfo, showAlways: String) : super(activity, webViewInfo, showAlways) {}

    //イベントの設定
    @SuppressLint("ClickableViewAccessibility")
    private fun initButtons() {
        //全体構成
        val bottom = findViewById<View>(Resource.getViewId(mActivity, "promotion_customview_v2_bottom")) as LinearLayout
        btnPrev = findViewById<View>(Resource.getViewId(mActivity, "promotion_customview_v2_btn_prev")) as ImageView
        btnNext = findViewById<View>(Resource.getViewId(mActivity, "promotion_customview_v2_btn_next")) as ImageView
        btnRefresh = findViewById<View>(Resource.getViewId(mActivity, "promotion_customview_v2_btn_refresh")) as ImageView
        btnClose = findViewById<View>(Resource.getViewId(mActivity, "promotion_customview_v2_btn_close")) as ImageView

        // With no appearance, no tint and no touch actions are set here, so the buttons only
        // receive their images below.
        val appearance = mWebViewInfo.appearance
        if (appearance != null) {
            bottom.setBackgroundColor(Color.parseColor(appearance.navbarColor))
            btnPrev.setColorFilter(Color.parseColor(appearance.frameColor))
            btnNext.setColorFilter(Color.parseColor(appearance.frameColor))
            btnRefresh.setColorFilter(Color.parseColor(appearance.frameColor))
            btnClose.setColorFilter(Color.parseColor(appearance.frameColor))

            btnPrev.setTouchEffect(changeColor = Color.parseColor(appearance.frameColor)) {
                // A zero index means there is nowhere to go, so the call is skipped.
                if (backUrlIndex != 0) {
                    myWebView.goBackOrForward(backUrlIndex)
                }
            }
            btnNext.setTouchEffect(changeColor = Color.parseColor(appearance.frameColor)) {
                if (forwardUrlIndex != 0) {
                    myWebView.goBackOrForward(forwardUrlIndex)
                }
            }
            btnRefresh.setTouchEffect(changeColor = Color.parseColor(appearance.frameColor)) {
                myWebView.reload()
            }
            btnClose.setTouchEffect(changeColor = Color.parseColor(appearance.frameColor)) {
                // Dropping the listener stops further button updates once the screen is closing,
                // before the close callback fires.
                if(mWebViewHistoryListener!=null){
                    mWebViewHistoryListener = null
                }
                buttonClickedListener?.onClose()
            }
        }

        btnPrev.setImageResource(Resource.getDrawableId(mActivity, "promotion_customview_btn_prev_vector"))
        btnNext.setImageResource(Resource.getDrawableId(mActivity, "promotion_customview_btn_next_vector"))
        btnRefresh.setImageResource(Resource.getDrawableId(mActivity, "promotion_customview_btn_refresh_vector"))
        btnClose.setImageResource(Resource.getDrawableId(mActivity, "promotion_customview_btn_close_vector"))

        // Recomputes every button's enabled state and tint from the copied back/forward list
        // whenever the listener is invoked.
        mWebViewHistoryListener = object : PromotionWebViewHistoryListener {
            override fun checkHistoryAndUpdateButtons () {
                val mWebBackForwardList = myWebView.copyBackForwardList()
                // An empty history leaves back and forward off but keeps refresh on, so a failed
                // first load can be retried.
                if (mWebBackForwardList.size == 0){
                    updateButtons(btnPrev, false)
                    updateButtons(btnNext, false)
                    updateButtons(btnRefresh, true)
                } else {
                    val currentItem = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.currentIndex)

                    // On the embedded error page all three buttons are disabled, including
                    // refresh.
                    if (currentItem != null && currentItem.url.endsWith("hive_error_embed.html")) {
                        updateButtons(btnPrev, false)
                        updateButtons(btnNext, false)
                        updateButtons(btnRefresh, false)
                    }else {
                        // Back and forward state comes from the base class's indices, not from the
                        // copied list; for example backUrlIndex 0 with forwardUrlIndex 2 gives
                        // back off and forward on.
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
        }
    }

    /**
     * Sets the enabled flag, then tints with frameColor when enabled or navbarButtonInactiveColor
     * when not; if appearance or the chosen color is null, the previous tint is kept.
     */
    private fun updateButtons(button: ImageView, enable: Boolean) {
        button.setEnabled(enable)
        val color = if (enable) {
            mWebViewInfo.appearance?.frameColor
        } else {
            mWebViewInfo.appearance?.navbarButtonInactiveColor
        }
        if (color != null) button.setColorFilter(Color.parseColor(color))
    }

    /**
     * The layout is inflated first because the lookups in onCreateWebView and initButtons search
     * this inflated tree.
     */
    override fun onCreateView(url: String) {
        mRoot = inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_customview_v2_full"), this) as PromotionView
        showWebView(url)
        initButtons()
    }

    /**
     * Binds the web view along with the base class's spinner and loading-bar fields from the
     * inflated layout, then returns the web view.
     */
    override fun onCreateWebView(): HiveWebView {
        // webviewの呼び出し
        myWebView = findViewById(Resource.getViewId(mActivity, "promotion_customview_v2_webview")) as HiveWebView
        promotion_view_spinner = findViewById(Resource.getViewId(mActivity, "promotion_view_spinner")) as ProgressBar

        promotion_customview_loading_progress =
                findViewById(Resource.getViewId(mActivity, "promotion_customview_v2_loadingbar")) as ProgressBar

        return myWebView
    }
}
