/*
 * Shows a promotion as a banner: it inflates the banner layout, loads the page into a web view
 * scaled from the screen size, and wires two touch targets, a force toggle and a close button.
 * Each target keeps a pressed flag and plays an animated vector drawable whenever that flag
 * changes. Releasing inside a pressed target calls the listener 300 ms later and then clears the
 * listener. onCreateView must run drawOutline before setAutoTextSize, because drawOutline assigns
 * the lateinit views that the pre-draw listener reads.
 */
package com.galvivo.ui.promotion

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.galvivo.ui.HiveWebView
import com.galvivo.ui.Resource
import com.galvivo.ui.Util

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

internal class PromotionViewBanner(activity: Activity, webViewInfo: PromotionView.WebViewInfo, showAlways: String) : PromotionView(activity, webViewInfo, showAlways) {
    /**
     * Pressed state for each target, so an on or off animation starts only when the state actually
     * flips and never twice in a row.
     */
    private var isOnClose = false
    private var isOnForce = false
    /**
     * Assigned in drawOutline; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var closeBtn: AppCompatImageView
    private lateinit var forceBtn: AppCompatImageView
    private lateinit var forceTextView: TextView

    @SuppressLint("ClickableViewAccessibility")
    private fun drawOutline(webViewInfo: WebViewInfo) {
        // The touch listener sits on the whole force layout, not on forceBtn, so the button and
        // its text react as one press target.
        val group = findViewById<View>(Resource.getViewId(mActivity, "promotion_view_banner_force_layout")) as ConstraintLayout
        forceBtn = findViewById<View>(Resource.getViewId(mActivity, "promotion_view_banner_force_btn")) as AppCompatImageView
        forceTextView = findViewById<View>(Resource.getViewId(mActivity, "promotion_view_banner_force_textview")) as TextView

        group.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_CANCEL -> {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()
                        }
                        return true
                    }
                    // A repeated DOWN while already pressed is consumed without restarting the on
                    // animation.
                    MotionEvent.ACTION_DOWN -> {
                        if (isOnForce) {
                            return true
                        }

                        isOnForce = true
                        startForceOnAnimation()
                        return true
                    }

                    MotionEvent.ACTION_UP -> {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()

                            // A drag that leaves the view has already cleared isOnForce in MOVE,
                            // so an UP outside only consumes the event.
                            if (isViewInside(v, event)) {
                                // The callbacks run 300 ms after the off animation starts, on this
                                // view's message queue.
                                postDelayed({
                                    // The listener is nulled after the first call, so further
                                    // releases, including ones queued before this runs, call
                                    // nothing. onForce gets the web view type and pid, then
                                    // onClose follows.
                                    if (buttonClickedListener != null) {
                                        buttonClickedListener?.onForce(webViewInfo.typeWebView, webViewInfo.pid)
                                        buttonClickedListener?.onClose()
                                        buttonClickedListener = null
                                    }
                                }, 300)
                                return true
                            }
                        }
                        return true
                    }

                    // Dragging back inside presses the target again, so the on animation replays
                    // without a new DOWN.
                    MotionEvent.ACTION_MOVE -> {
                        if (!isViewInside(v, event)) {
                            if (isOnForce) {
                                isOnForce = false
                                startForceOffAnimation()
                            }
                            return true
                        }

                        if (isOnForce) {
                            return true
                        }

                        isOnForce = true
                        startForceOnAnimation()
                        return true
                    }
                }

                // Only down, up, move and cancel are consumed. Any other action is left unhandled here.
                return false
            }
        })

        closeBtn = findViewById<View>(Resource.getViewId(mActivity, "promotion_view_banner_close_btn")) as AppCompatImageView
        // Same press state machine as the force group, but a release inside calls only onClose.
        closeBtn.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_CANCEL -> {
                        if (isOnClose) {
                            isOnClose = false
                            startCloseOffAnimation()
                        }
                        return true
                    }
                    MotionEvent.ACTION_DOWN -> {
                        if (isOnClose) {
                            return true
                        }

                        isOnClose = true
                        startCloseOnAnimation()
                        return true
                    }

                    MotionEvent.ACTION_UP -> {
                        if (isOnClose) {
                            isOnClose = false
                            startCloseOffAnimation()

                            if (isViewInside(v, event)) {
                                postDelayed({
                                    if (buttonClickedListener != null) {
                                        buttonClickedListener?.onClose()
                                        buttonClickedListener = null
                                    }
                                }, 300)
                                return true
                            }
                        }
                        return true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (!isViewInside(v, event)) {
                            if (isOnClose) {
                                isOnClose = false
                                startCloseOffAnimation()
                            }
                            return true
                        }

                        if (isOnClose) {
                            return true
                        }

                        isOnClose = true
                        startCloseOnAnimation()
                        return true
                    }
                }

                return false
            }
        })
    }

    /**
     * Coordinates are local to the view and the bounds are inclusive: with measuredWidth 100, x =
     * 100 counts as inside and x = 100.5 does not. A null view is treated as outside.
     */
    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        if (v == null) {
            return false
        }

        if (e.x < 0) {
            return false
        }

        if (e.y < 0) {
            return false
        }

        if (e.x > v.measuredWidth) {
            return false
        }

        if (e.y > v.measuredHeight) {
            return false
        }
        return true
    }

    private fun setAutoTextSize() {
        if (viewTreeObserver.isAlive) {
            // Until forceBtn has a height, the listener returns true to let the frame draw and
            // stays registered for the next pass.
            viewTreeObserver.addOnPreDrawListener(object: ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    if (forceBtn.measuredHeight == 0) {
                        return true
                    }

                    if (viewTreeObserver.isAlive) {
                        // After the first measured pass the listener is removed, so the size is
                        // computed only once.
                        viewTreeObserver.removeOnPreDrawListener(this)
                    }

                    // The factor is 0.55 on tablets and 0.46 otherwise, and the pixel height is
                    // divided by scaledDensity because setTextSize(float) takes sp. For a 120 px
                    // button at scaledDensity 3 on a phone, 0.46 × 120 / 3 = 18.4 sp. If the bool
                    // resource is missing, getIdentifier returns 0 and getBoolean throws
                    // Resources.NotFoundException.
                    val size = (if (resources.getBoolean(mActivity.resources.getIdentifier("com_galvivo_sdk_is_tablet", "bool", mActivity.packageName))) 0.55f
                    else 0.46f) * forceBtn.measuredHeight / resources.displayMetrics.scaledDensity

                    forceTextView.setTextSize(size)
                    // Returning false cancels this draw, so the next frame is drawn with the new
                    // text size.
                    return false
                }
            })
        }
    }

    /**
     * close animation
     */
    private fun startCloseOffAnimation() {
        // Each call builds a new drawable and starts it from its first frame. If create returns
        // null, the button image is cleared and no animation runs.
        val res = Resource.getDrawableId(mActivity, "promotion_banner_close_from_up_to_down")
        val drawable = AnimatedVectorDrawableCompat.create(mActivity, res)
        closeBtn.setImageDrawable(drawable)
        drawable?.start()
    }

    private fun startCloseOnAnimation() {
        val res = Resource.getDrawableId(mActivity, "promotion_banner_close_from_down_to_up")
        val drawable = AnimatedVectorDrawableCompat.create(mActivity, res)
        closeBtn.setImageDrawable(drawable)
        drawable?.start()
    }

    /**
     * force animation
     */
    private fun startForceOffAnimation() {
        val res = Resource.getDrawableId(mActivity, "promotion_banner_force_from_on_to_off")
        val drawable = AnimatedVectorDrawableCompat.create(mActivity, res)
        forceBtn.setImageDrawable(drawable)
        drawable?.start()

        // The label color changes together with the icon animation, so the text reflects the
        // pressed state.
        forceTextView.setTextColor(Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_off_color"))
    }

    private fun startForceOnAnimation() {
        val res = Resource.getDrawableId(mActivity, "promotion_banner_force_from_off_to_on")
        val drawable = AnimatedVectorDrawableCompat.create(mActivity, res)
        forceBtn.setImageDrawable(drawable)
        drawable?.start()

        forceTextView.setTextColor(Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_on_color"))
    }

    /**
     * binding override function
     */
    internal override fun onCreateView(url: String) {
        // With a non-null root, View.inflate attaches the layout to this view and returns that
        // root, so mRoot is this banner.
        mRoot = View.inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_view_banner"), this) as PromotionView
        mUrl = url
        // A null url is loaded as an empty string.
        showWebView(mUrl ?: "")
        drawOutline(mWebViewInfo)
        setAutoTextSize()
    }

    /**
     * set Webview
     */
    override fun onCreateWebView(): HiveWebView {
        // Looked up through mRoot, which holds the inflated banner layout.
        val webView = mRoot.findViewById<View>(Resource.getViewId(mActivity, "promotion_view_custom_webview")) as HiveWebView
        webView.setVerticalScrollBarEnabled(false)                          // Vertical ScrollBar Hidden
        webView.setHorizontalScrollBarEnabled(false)                        // Horizontal ScrollBar Hidden
        // Consume move events so the banner page does not scroll
        webView.setOnTouchListener { _, event -> event.action == MotionEvent.ACTION_MOVE }

        // The spinner is assigned here, together with the web view.
        promotion_view_spinner = findViewById<View>(Resource.getViewId(mActivity, "promotion_view_spinner")) as ProgressBar
        return webView
    }

    /**
     * Loads the url and scales the page to the screen size.
     */
    override fun showWebView(url: String) {
        super.showWebView(url)

        // Tablets scale from screen height (y) and other devices from width (x). The same resource
        // lookup as in setAutoTextSize fails the same way if the bool is missing.
        val useLongSide: Boolean = resources.getBoolean(mActivity.resources.getIdentifier("com_galvivo_sdk_is_tablet", "bool", mActivity.packageName))
        val screenSize = Util.getScreenSize(mActivity)
        val initialScale = if (useLongSide) {
            // Integer arithmetic truncates: a height of 1600 gives 1600 × 30 / 976 = 49.18, stored
            // as 49.
            screenSize.y * 30 / 976
        } else {
            // A width of 1080 gives 1080 × 95 / 480 = 213.75, truncated to 213.
            screenSize.x * 95 / 480
        }

        // WebView.setInitialScale takes a percentage, so 213 shows the page at 213%. This runs
        // after super.showWebView has been called with the url.
        mWebView.setInitialScale(initialScale)

    }

}
