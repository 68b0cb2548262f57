/*
 * Shows a promotion page full screen in a web view, with a close button whose pressed look comes
 * from animated vector drawables. onCreateView inflates the layout, passes the URL to showWebView
 * and then sets up the close button, while onCreateWebView looks up the web view, spinner and
 * loading bar in that layout. On API 28 and up, the button's top margin is pushed down by the
 * display cutout's top inset. Its touch listener tracks press state in isOnClose, so each press-on
 * animation is paired with one press-off animation, and the close listener is called only on a
 * release inside the button.
 */
package com.galvivo.ui.promotion

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.ColorStateList
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.Resource
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import android.widget.ProgressBar

class PromotionViewFullscreen : PromotionView {

    /**
     * Assigned in drawCloseButton, so onAttachedToWindow and both animation methods need
     * onCreateView to have run first.
     */
    lateinit var closeBtn: AppCompatImageView

    /**
     * Base top margin from the layout, before any cutout offset, so the insets listener can
     * recompute the margin from it. It is read again on each call while it is still zero.
     */
    private var defaultCloseButtonMargin = 0

    /**
     * True from the press that played the "on" animation until a release, cancel or drag-out plays
     * the "off" animation; it stops either animation from being replayed.
     */
    private var isOnClose = false

    constructor(
        activity: Activity,
        url: String,
    ) : super(activity, url)

    constructor(
        activity: Activity,
        webViewInfo: WebViewInfo,
        showAlways: String,
    ) : super(activity, webViewInfo, showAlways)

    constructor(activity: Activity, url: String, useCutout: Boolean) : super(activity, url, useCutout)


    @SuppressLint("ClickableViewAccessibility")
    private fun drawCloseButton(
        typeWebView: String,
    ) {
        this.closeBtn =
            findViewById<View>(
                Resource.getViewId(
                    this.mActivity,
                    "iv_promotion_view_full_close_button",
                )
            ) as AppCompatImageView

        // Captured only once, so a margin that a cutout has already enlarged is not taken as the
        // base.
        if (this.defaultCloseButtonMargin == 0) {
            this.defaultCloseButtonMargin =
                (this.closeBtn.layoutParams as ConstraintLayout.LayoutParams).topMargin
        }

        try {
            // WindowInsets.displayCutout exists only from API 28 (P).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                this.closeBtn.setOnApplyWindowInsetsListener(object :
                    View.OnApplyWindowInsetsListener {
                    override fun onApplyWindowInsets(
                        v: View,
                        insets: WindowInsets,
                    ): WindowInsets {
                        val cutout = insets.displayCutout
                        // Computed from the base, so repeated inset dispatches do not add up: base
                        // 24 with safeInsetTop 80 gives 104 every time.
                        val cutoutHeight = cutout?.safeInsetTop ?: 0
                        (closeBtn.layoutParams as ConstraintLayout.LayoutParams).topMargin =
                            defaultCloseButtonMargin + cutoutHeight
                        // The layout request is posted to a later main-thread message, so it runs
                        // after this inset dispatch has returned.
                        Handler(Looper.getMainLooper()).post {
                            closeBtn.requestLayout()
                            closeBtn.invalidate()
                        }
                        return insets
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Handled actions return true so the button keeps receiving the rest of the gesture.
        this.closeBtn.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_CANCEL -> {
                    if (isOnClose) {
                        isOnClose = false
                        startCloseOffAnimation()
                    }
                    return@setOnTouchListener true
                }
                MotionEvent.ACTION_DOWN -> {
                    if (isOnClose) {
                        return@setOnTouchListener true
                    }
                    isOnClose = true
                    startCloseOnAnimation()
                }
                // Dragging off the button plays the "off" animation, and dragging back onto it
                // plays the "on" animation again.
                MotionEvent.ACTION_MOVE -> {
                    if (!isViewInside(v, event)) {
                        if (isOnClose) {
                            isOnClose = false
                            startCloseOffAnimation()
                        }
                        return@setOnTouchListener true
                    }

                    if (isOnClose) {
                        return@setOnTouchListener true
                    }
                    isOnClose = true
                    startCloseOnAnimation()
                }
                // Only a release that ends an active press can close, and the "off" animation
                // plays even when the release is outside the button.
                MotionEvent.ACTION_UP -> {
                    if (!isOnClose) {
                        return@setOnTouchListener true
                    }
                    isOnClose = false
                    startCloseOffAnimation()
                    if (isViewInside(v, event)) {
                        // The 100 ms delay lets the "off" animation start before the close
                        // callback runs.
                        postDelayed({
                            buttonClickedListener?.onClose()
                        }, 100)
                    }
                }
                else -> {
                    // Other actions are left unhandled.
                    return@setOnTouchListener false
                }
            }

            return@setOnTouchListener true
        }
    }

    /**
     * Touch coordinates are relative to the view, and the edges count as inside: with a width of
     * 48, x = 48 is inside and x = 49 is outside.
     */
    private fun isViewInside(view: View?, event: MotionEvent): Boolean {
        if (null == view) {
            return false
        }

        return !(event.x < 0
                || event.y < 0
                || event.x > view.measuredWidth
                || event.y > view.measuredHeight)
    }

    /**
     * Each call creates a fresh drawable and starts it; if create returns null, the image is
     * cleared and nothing starts.
     */
    private fun startCloseOffAnimation() {
        val resId = Resource.getDrawableId(
            this.mActivity,
            "promotion_news_fullscreen_close_from_up_to_down"
        )

        val anim = AnimatedVectorDrawableCompat.create(this.mActivity, resId)
        closeBtn.setImageDrawable(anim)
        anim?.start()
    }

    /**
     * Mirrors startCloseOffAnimation but uses the drawable for the pressed state.
     */
    private fun startCloseOnAnimation() {
        val resId = Resource.getDrawableId(
            this.mActivity,
            "promotion_news_fullscreen_close_from_down_to_up"
        )

        val anim = AnimatedVectorDrawableCompat.create(this.mActivity, resId)
        closeBtn.setImageDrawable(anim)
        anim?.start()
    }

    /**
     * Adds the cutout inset from the decor view's root insets onto the current margin, which is 0
     * when no insets are available yet.
     */
    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val cutout = mActivity.window.decorView.rootWindowInsets?.displayCutout
            val cutoutHeight = cutout?.safeInsetTop ?: 0
            (closeBtn.layoutParams as ConstraintLayout.LayoutParams).topMargin += cutoutHeight
        }
    }

    /**
     * The layout must be inflated before the close button can be found in it.
     */
    override fun onCreateView(url: String) {
        this.mRoot = inflate(
            mActivity,
            Resource.getLayoutId(this.mActivity, "promotion_view_full"),
            this
        ) as PromotionView

        this.showWebView(url)
        this.drawCloseButton(mWebViewInfo.typeWebView)
    }

    /**
     * Stores the spinner and loading bar in inherited fields and returns the web view.
     */
    override fun onCreateWebView(): HiveWebView {
        val webview = findViewById<View>(
            Resource.getViewId(
                this.mActivity,
                "promotion_view_full_webview",
            )
        ) as HiveWebView
        promotion_view_spinner = findViewById<View>(
            Resource.getViewId(
                this.mActivity,
                "promotion_view_spinner",
            )
        ) as ProgressBar
        val loadingBar = findViewById<View>(
            Resource.getViewId(
                this.mActivity,
                "promotion_view_full_loadingbar",
            )
        ) as ProgressBar

        // Both tints are packed ARGB color ints.
        loadingBar.progressTintList =
            ColorStateList.valueOf(-16742945)
        loadingBar.progressBackgroundTintList =
            ColorStateList.valueOf(-2302756)
        promotion_view_full_loadingbar = loadingBar
        return webview
    }
}
