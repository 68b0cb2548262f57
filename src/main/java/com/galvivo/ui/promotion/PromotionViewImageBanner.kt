/*
 * Shows a promotion banner as an image, loaded with Universal Image Loader, instead of a web page,
 * with two pressable buttons below it and an optional remaining-time caption. onCreateView
 * inflates the layout, wires the image tap, the caption, the button handlers and font sizing, then
 * hides the whole view. show() picks a portrait or landscape image URL, and the load callbacks
 * reveal the banner and the host layout. Each button tracks its pressed state in isOnForce or
 * isOnClose and animates on press and release. A release inside the button posts the listener
 * calls after 300 ms, then clears buttonClickedListener so a later release finds nothing to call.
 */
package com.galvivo.ui.promotion

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.os.SystemClock
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.galvivo.ui.HiveWebView
import com.galvivo.ui.Logger
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.assist.FailReason

import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

class PromotionViewImageBanner
constructor(activity: Activity, webViewInfo: PromotionView.WebViewInfo,showAlways:String) : PromotionView(activity, webViewInfo,showAlways) {
    // Callbacks to the host: one when the banner image has finished loading, one for an accepted
    // tap on the image.
    interface PromotionViewImageBannerListener {
        fun onLoadingComplete(webViewInfo: PromotionView.WebViewInfo)
        fun onTouch(webViewInfo: PromotionView.WebViewInfo)
    }

    // Host layout set by addViewSelf; it is made visible only when the image load completes or
    // fails, and is skipped while still null.
    private var targetMainLayout: FrameLayout? = null

    private var imageView: ImageView? = null
    private var options: DisplayImageOptions? = null

    // 하단 버튼
    private lateinit var forceBtn: AppCompatImageView
    private lateinit var closeBtn: AppCompatImageView

    // Pressed state of each button; the on or off animation runs only when the flag actually
    // changes, so repeated DOWN or MOVE events do not restart it.
    private var isOnForce: Boolean = false
    private var isOnClose: Boolean = false

    // 증전 텍스트
    private lateinit var forceTextView: TextView
    private lateinit var remainTimeTitleTextView: TextView
    private lateinit var remainTimeTextView: TextView

    // Set only through setOnPromotionViewImageBannerListener; it receives image taps and load
    // completion.
    private var promotionViewImageViewBanner: PromotionViewImageBannerListener? = null

    // Null until onCreateView assigns it, so load callbacks arriving before that leave the view's
    // visibility alone.
    private var imageBannerInstance: PromotionViewImageBanner? = null

    // elapsedRealtime of the last accepted image tap, used to drop taps that come within
    // MIN_CLICK_INTERVAL of it.
    private var mLastClickTime: Long = 0

    // Builds the view tree. Order matters: drawOutline assigns forceBtn and forceTextView, and the
    // remain-time text views are assigned above, all before setAutoTextSize's listener reads them.
    override fun onCreateView(url: String) {
        // 공통 UIL 옵션
        val builder = DisplayImageOptions.Builder()
        builder.cacheInMemory(true)
        builder.cacheOnDisk(true)
        builder.considerExifParams(true)
        options = builder.build()

        // Inflates into this view (attached as root), so the returned root is this PromotionView
        // itself.
        mRoot = View.inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_view_banner"), this) as PromotionView

        imageView = mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_custom_imageview"))
        // mWebView is a fresh HiveWebView, not the one in the layout; the layout's web view is
        // looked up separately and hidden.
        mWebView = HiveWebView(mActivity)

        remainTimeTitleTextView = mRoot.findViewById(Resource.getViewId(mActivity, "remain_time_title_textView"))
        remainTimeTextView = mRoot.findViewById(Resource.getViewId(mActivity, "remain_time_textView"))
        setupImageView()
        drawRemainTimeLayout()
        drawOutline(mWebViewInfo)
        setAutoTextSize()

        // The check below always passes, so the banner always starts GONE and becomes visible only
        // from show()'s load callbacks.
        imageBannerInstance = this
        @Suppress("SENSELESS_COMPARISON")
        if (imageBannerInstance != null) {
            this@PromotionViewImageBanner.visibility = View.GONE
        }
    }

    // Chooses an image by orientation, falling back to the generic one. Example: portrait with a
    // blank portImageUrl uses imageUrl; landscape with landImageUrl set uses landImageUrl. If
    // bannerDetail is null, imageUrl is null.
    override fun show() {
        val detail = mWebViewInfo.bannerDetail

        val imageUrl = detail?.let {
            var orientationUrl = if(Util.isPortrait(mActivity)) {
                 it.portImageUrl
            } else {
                it.landImageUrl
            }

            if(!orientationUrl.isNullOrBlank()) orientationUrl else it.imageUrl
        }

        // The final null is the progress listener; only the loading listener is used.
        ImageLoader.getInstance().displayImage(imageUrl, ImageViewAware(imageView), options, object : SimpleImageLoadingListener() {
            // On failure the banner and host layout are still revealed, and then the close
            // callback is fired so the host can dismiss the empty banner.
            override fun onLoadingFailed(s: String?, view: View?, failReason: FailReason?) {
                Logger.d(("Resource.displayImage() onLoadingFailed (imageUri: " + s
                        + ", type: " + failReason?.type + ", cause: "
                        + failReason?.cause) + ')')
                if (targetMainLayout != null) {
                    targetMainLayout?.visibility = View.VISIBLE
                }

                if (imageBannerInstance != null) {
                    imageBannerInstance?.visibility = View.VISIBLE
                }

                if (buttonClickedListener != null) {
                    buttonClickedListener?.onClose()
                }
            }

            override fun onLoadingCancelled(s: String?, view: View?) {
                Logger.d("Resource.displayImage() onLoadingCancelled (imageUri: $s)")
            }

            // On success the view is revealed first, and the host is then told which banner
            // finished loading.
            override fun onLoadingComplete(s: String?, view: View?, bitmap: Bitmap?) {
                Logger.d("Resource.displayImage() onLoadingComplete (imageUri: $s)")
                if (targetMainLayout != null) {
                    targetMainLayout?.visibility = View.VISIBLE
                }

                if (imageBannerInstance != null) {
                    imageBannerInstance?.visibility = View.VISIBLE
                }

                if (promotionViewImageViewBanner != null) {
                    promotionViewImageViewBanner?.onLoadingComplete(mWebViewInfo)
                }
            }

            override fun onLoadingStarted(s: String?, view: View?) {
                Logger.d("Resource.displayImage() onLoadingStarted (imageUri: $s)")
            }
        }, null)
    }

    // Hands the base class the layout's own web view, hidden, since this banner shows an image
    // rather than a page.
    override fun onCreateWebView(): HiveWebView {
        val webView = mRoot.findViewById<View>(Resource.getViewId(mActivity, "promotion_view_custom_webview")) as HiveWebView
        webView.visibility = View.GONE
        return webView
    }

    // Rebuilds from scratch: clears children, re-inflates and rewires everything, then reloads the
    // image. A null mUrl is passed on as an empty string.
    override fun reCreate() {

        removeAllViewsInLayout()
        onCreateView(if (mUrl != null) mUrl!! else "")
        show()
    }

    // A null listener is ignored, so an existing listener cannot be cleared through this method.
    fun setOnPromotionViewImageBannerListener(listener: PromotionViewImageBannerListener?) {
        if (listener != null) {
            this.promotionViewImageViewBanner = listener
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    private fun setupImageView() {
        // Hides the layout's web view; the !! throws if the view is not found in the inflated
        // layout.
        var webView: WebView? = mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_custom_webview"))
        webView!!.visibility = View.GONE

        promotion_view_spinner = mRoot.findViewById<View>(Resource.getViewId(mActivity, "promotion_view_spinner")) as ProgressBar
        promotion_view_spinner?.visibility = View.GONE

        // Acts only on ACTION_UP but returns true for the other events so the view keeps receiving
        // the gesture. Example: taps at 5000 and 5600 ms; the second (600 ms) returns false and
        // does not update mLastClickTime; a tap at 6100 ms (1100 ms after 5000) is accepted.
        imageView?.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                val currentClickTime = SystemClock.elapsedRealtime()
                val elapsedTime = currentClickTime - mLastClickTime

                // 중복클릭 방지
                if (elapsedTime < MIN_CLICK_INTERVAL) {
                    return@setOnTouchListener false
                }
                mLastClickTime = SystemClock.elapsedRealtime()

                promotionViewImageViewBanner?.onTouch(mWebViewInfo)
            }
            true
        }
        imageView?.visibility = View.VISIBLE
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun drawOutline(webViewInfo: PromotionView.WebViewInfo) {
        val forceLayout: ConstraintLayout = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_layout"))
        forceBtn = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_btn"))
        forceTextView = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_textview"))
        forceLayout.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_CANCEL -> {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()
                        }
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()

                            // The action fires only if the finger lifts inside the layout; lifting
                            // outside just plays the off animation.
                            if (isViewInside(v, event)) {
                                var task = object : Runnable {
                                    override fun run() {
                                        if (buttonClickedListener != null) {
                                            // Reports the force choice with the banner's type and
                                            // pid, then closes. Nulling the listener makes a
                                            // second release before dismissal do nothing.
                                            buttonClickedListener?.onForce(webViewInfo.typeWebView, webViewInfo.pid)
                                            buttonClickedListener?.onClose()
                                            buttonClickedListener = null
                                        }
                                    }
                                }
                                // The 300 ms delay lets the off animation play before the host
                                // reacts.
                                postDelayed(task, 300)
                            }
                        }
                    }

                    MotionEvent.ACTION_DOWN -> {
                        if (isOnForce) {
                            return true
                        }

                        isOnForce = true
                        startForceOnAnimation()
                    }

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
                    }

                    else -> return false
                }
                return true
            }
        })

        // Close button with the same press logic as the force layout, but it only fires onClose.
        closeBtn = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_close_btn"))
        closeBtn.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_CANCEL -> {
                        if (isOnClose) {
                            isOnClose = false
                            startCloseOffAnimation()
                        }
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        if (isOnClose) {
                            isOnClose = false
                            startCloseOffAnimation()
                            if (isViewInside(v, event)) {
                                var task = object : Runnable {
                                    override fun run() {
                                        if (buttonClickedListener != null) {
                                            buttonClickedListener?.onClose()
                                            buttonClickedListener = null
                                        }
                                    }
                                }
                                postDelayed(task, 300)
                            }
                        }
                    }

                    MotionEvent.ACTION_DOWN -> {
                        if (isOnClose) {
                            return true
                        }

                        isOnClose = true
                        startCloseOnAnimation()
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
                    }

                    else -> return false
                }
                return true
            }
        })
    }

    // The caption is shown only when visiable is exactly "y" (case-sensitive; null does not match)
    // and both message and time are non-blank; otherwise it keeps its visibility from the layout.
    private fun drawRemainTimeLayout() {
        if(!TextUtils.equals("y", mWebViewInfo.bannerDetail?.eventPeriod?.visiable)) return
        val messageStr = mWebViewInfo.bannerDetail?.eventPeriod?.message
        if(messageStr.isNullOrBlank()) return

        val timeStr = mWebViewInfo.bannerDetail?.eventPeriod?.time
        if(timeStr.isNullOrBlank()) return

        val remainTimeLayout = mRoot.findViewById<ConstraintLayout>(Resource.getViewId(mActivity, "promotion_banner_remain_time_layout"))
        remainTimeLayout.visibility = View.VISIBLE
        remainTimeTitleTextView?.text = mWebViewInfo.bannerDetail?.eventPeriod?.message
        remainTimeTextView?.text = mWebViewInfo.bannerDetail?.eventPeriod?.time
    }

    // Event coordinates are relative to the view, and the edges count as inside. Example: with
    // width 200, x = 200 is inside and x = 200.5 is outside.
    private fun isViewInside(v: View?, event: MotionEvent): Boolean {
        if (v == null) {
            return false
        }

        if (event.x < 0) {
            return false
        }

        if (event.y < 0) {
            return false
        }

        if (event.x > v.measuredWidth) {
            return false
        }

        if (event.y > v.measuredHeight) {
            return false
        }

        return true
    }


    // Font sizes are derived from the force button's measured height, so this waits for a pre-draw
    // pass with a non-zero height. A pass with height 0 returns true and lets drawing continue.
    private fun setAutoTextSize() {
        if (!viewTreeObserver.isAlive) {
            return
        }

        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (forceBtn.measuredHeight == 0) {
                    return true
                }

                if (viewTreeObserver.isAlive) {
                    // Removed after the first real measurement so sizing runs once; returning
                    // false afterwards cancels that frame, so the new sizes are laid out before
                    // drawing.
                    viewTreeObserver.removeOnPreDrawListener(this)
                }

                // The tablet flag is a boolean resource looked up by name in the app's package.
                val isTablet = resources.getBoolean(mActivity.resources.getIdentifier("com_galvivo_sdk_is_tablet", "bool", mActivity.packageName))

                // Example for a phone: button height 100 px and scaledDensity 2.0 give 0.46 × 100
                // = 46 px, which is 23 sp for the force text; the captions get 23 × 0.86 = 19.78
                // sp. The textSize setter takes sp.
                val rfyFontFactor = if (isTablet) 0.55f else 0.46f
                val cbFontFactor = if (isTablet) 0.9f else 0.86f

                val rfyFontPx = rfyFontFactor * forceBtn.measuredHeight
                val fontScale = resources.displayMetrics.scaledDensity
                val rfyFontSp = rfyFontPx / fontScale

                forceTextView.textSize = rfyFontSp
                val cbFontSp = rfyFontSp * cbFontFactor
                remainTimeTitleTextView.textSize = cbFontSp
                remainTimeTextView.textSize = cbFontSp
                return false
            }
        })
    }


    // A new animated drawable is created and started on each call, so the transition always starts
    // from its first frame, and the label colour switches to match.
    private fun startForceOnAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_banner_force_from_off_to_on")
        val animationDrawable = AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        forceBtn.setImageDrawable(animationDrawable)
        animationDrawable?.start()

        val colorId = Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_on_color")
        forceTextView.setTextColor(colorId)
    }

    private fun startForceOffAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_banner_force_from_on_to_off")
        val animationDrawable = AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        forceBtn.setImageDrawable(animationDrawable)
        animationDrawable?.start()

        val colorId = Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_off_color")
        forceTextView.setTextColor(colorId)
    }

    // The close button only swaps animations; it has no label colour to change.
    private fun startCloseOnAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_banner_close_from_down_to_up")
        val animationDrawable = AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        closeBtn.setImageDrawable(animationDrawable)
        animationDrawable?.start()
    }

    private fun startCloseOffAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_banner_close_from_up_to_down")
        val animationDrawable = AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        closeBtn.setImageDrawable(animationDrawable)
        animationDrawable?.start()
    }

    // Only stores the layout to reveal on load; it does not add this view to it.
    fun addViewSelf(mMainLayout: FrameLayout) {
        this.targetMainLayout = mMainLayout
    }

    override fun showWebView(url: String) {
        super.showWebView(url)
    }

    companion object {
        /**
         * Minimum gap between accepted image taps, compared against elapsedRealtime differences.
         */
        private const val MIN_CLICK_INTERVAL = 1000L // 1000 ms == 1sec
    }
}
