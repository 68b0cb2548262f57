/*
 * Hosts the news web page inside a rounded frame with a back button and a bottom bar whose
 * pressable control, when released inside it, reports the news type to
 * NewsV2Activity.forceListener and closes the activity. onCreateView inflates the layout, binds
 * the views and sets up the back button and the bar. isForced decides whether the bar shows and
 * whether the frame is padded to clear it. It is saved as a string in SavedState and re-applied
 * through updateView after restore. isOnForce is shared by the touch handler and keeps an on or
 * off animation from replaying while the pressed state is unchanged.
 */
package com.galvivo.ui.promotion.news

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.customview.view.AbsSavedState
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.RoundedCornerView
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import org.json.JSONObject

internal class NewsV2FrameView : NewsV2View {
    //views
    internal lateinit var bottomLayout: ConstraintLayout
    internal lateinit var roundedCornerView: RoundedCornerView

    private lateinit var forceTextView: AppCompatTextView
    private lateinit var forceBtn: AppCompatImageView

    //view state
    private var isOnForce = false
    /**
     * When true the bottom bar is hidden and the frame gets no bottom padding; after restore it
     * defaults to true if no value was saved.
     */
    var isForced: Boolean = true

    constructor(activity: Activity, isForced: Boolean = true, url: String = "", basePostData: JSONObject? = null, showBackButton: Boolean = true) : super(activity, url, basePostData, showBackButton) {
        this.isForced = isForced
        viewType = ViewType.FrameView
        initialize()
    }

    private lateinit var backBtn: AppCompatImageView
    private fun initBackButton() {
        // A click is passed to onBackPressed, and a hidden button uses INVISIBLE rather than GONE,
        // so it still takes its space in the layout.
        backBtn = rootView.findViewById<HiveAnimationButton>(R.id.back_imageView).apply {
            setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                override fun onClick() {
                    onBackPressed()
                }
            })
            visibility = if (showBackButton) View.VISIBLE else View.INVISIBLE
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initForceLayout() {
        // A hidden bar stays INVISIBLE, so it is still measured and keeps its size in the layout.
        bottomLayout.visibility = if (isForced) View.INVISIBLE else View.VISIBLE
        bottomLayout.apply {
            viewTreeObserver.apply {
                // The listener is added only to a live observer and removes itself on its first
                // call, so the padding is set once, after a layout pass has given the bar a
                // measuredHeight.
                if (this.isAlive) {
                    addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        @Suppress("DEPRECATION")
                        override fun onGlobalLayout() {

                            if (this@apply.isAlive)
                                this@apply.removeOnGlobalLayoutListener(this)

                            if (!isForced) {
                                // Padding the frame by the bar's height, for example 120 px, keeps
                                // the web content from lying under the visible bar.
                                roundedCornerView.setPadding(0, 0, 0, bottomLayout.measuredHeight)
                            }
                        }
                    })
                }
            }
        }


        Util.getScreenSize(activity).apply {
            // Text size is a fraction of the screen height converted from pixels to sp, since
            // setTextSize(float) takes sp; a fraction of 0.03 on a 1920 px tall screen with
            // scaledDensity 3 gives 0.03 * 1920 / 3 = 19.2 sp.
            val textSize = Util.getFloat(activity, "promotion_news_force_textView_height_percent") * y / resources.displayMetrics.scaledDensity
            forceTextView.setTextSize(textSize)
        }

        forceTextView.text = Resource.getString("hive_promotion_style_banner")

        @SuppressLint("ClickableViewAccessibility")
        findViewById<ConstraintLayout>(R.id.forceLayout).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, e: MotionEvent): Boolean {
                // Each handled action returns true so the layout keeps receiving the rest of the
                // gesture, and the isOnForce checks make an animation start only when the pressed
                // state actually flips.
                when (e.action) {
                    MotionEvent.ACTION_CANCEL -> {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()
                        }
                        return true
                    }
                    MotionEvent.ACTION_DOWN -> {
                        if (isOnForce) return true
                        isOnForce = true
                        startForceOnAnimation()
                        return true
                    } MotionEvent.ACTION_MOVE -> {
                        // Dragging outside the bar drops the pressed look and dragging back in
                        // restores it, so only a release inside the bar counts.
                        if (!isViewInside(view, e)) {
                            if (isOnForce) {
                                isOnForce = false
                                startForceOffAnimation()
                            }
                            return true
                        }
                        if (isOnForce) return true

                        isOnForce = true
                        startForceOnAnimation()
                        return true
                    } MotionEvent.ACTION_UP -> {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()

                            isViewInside(view, e).apply {
                                if (this == false) {
                                    return@apply
                                }
                                // The callback and finish run 100 ms later, after the off
                                // animation has been started, and only when the host activity is a
                                // NewsV2Activity.
                                postDelayed({
                                    val act = activity
                                    if (act is NewsV2Activity) {
                                        NewsV2Activity.forceListener?.onClickedForceButton(act.data.type)
                                        act.finish()
                                    }
                                }, 100)

                            }
                        }
                        return true
                    }
                }
                // Any other action is not consumed and leaves isOnForce unchanged.
                return false
            }
        })
    }

    /**
     * Coordinates are relative to the touched view and the edges count as inside: with a width of
     * 200, x = 200 is inside and 200.5 is not; a null view is always outside.
     */
    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        if (v == null) return false
        if (e.x < 0) return false
        if (e.y < 0) return false
        if (e.x > v.measuredWidth) return false
        if (e.y > v.measuredHeight) return false

        return true
    }

    private fun startForceOffAnimation() {
        // The animated drawable is looked up by resource name; if create gives null, the image is
        // cleared and no animation starts.
        Resource.getDrawableId(activity, "promotion_news_force_from_on_to_off").apply {

            AnimatedVectorDrawableCompat.create(activity, this).also { av ->
                forceBtn.setImageDrawable(av)
                av?.start()
            }

            // The text colour comes from the theme's NewsColorSytle off attribute and falls back
            // to black when the theme does not set it.
            activity.theme.obtainStyledAttributes(R.styleable.NewsColorSytle).also {
                forceTextView.setTextColor(it.getColor(R.styleable.NewsColorSytle_newsOffColor, Color.BLACK))
            }

        }
    }

    /**
     * Mirrors startForceOffAnimation with the off-to-on drawable and the on colour.
     */
    private fun startForceOnAnimation() {
        Resource.getDrawableId(activity, "promotion_news_force_from_off_to_on").apply {
            AnimatedVectorDrawableCompat.create(activity, this).also { av ->
                forceBtn.setImageDrawable(av)
                av?.start()
            }

            activity.theme.obtainStyledAttributes(R.styleable.NewsColorSytle).also {
                forceTextView.setTextColor(it.getColor(R.styleable.NewsColorSytle_newsOnColor, Color.BLACK))
            }
        }
    }

    override fun onCreateView() {
        (inflate(activity, R.layout.news_frame_view, this) as ViewGroup).also { view ->
            roundedCornerView = view.findViewById(R.id.rounded_corner)
            bottomLayout = view.findViewById(R.id.contentLayout_bottom)
            webView = view.findViewById<HiveWebView>(R.id.webView)
            forceTextView = findViewById(R.id.forceTextView)
            forceBtn = findViewById(R.id.forceBtn)
            initBackButton()
            initForceLayout()

            // Portrait passes VERTICAL with 439 and landscape passes HORIZONTAL with 456, each
            // with a corner size of 17 / 2 = 8.5.
            Pair<Int, Float>(if (Util.isPortrait(activity)) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL, if (Util.isPortrait(activity)) 439f else 456f).also {
                roundedCornerView.setScaledCornerSize(it.first, it.second, 17f / 2f)
            }

        }
    }

    /**
     * Re-runs the button and bar setup so a restored isForced reaches views that already exist;
     * each call adds another one-shot layout listener to the bar.
     */
    private fun updateView() {
        initBackButton()
        initForceLayout()
    }

    /**
     * Carries isForced as a string, so a missing value shows up as null and restores as true.
     */
    class SavedState : AbsSavedState {
        var isForced: String? = null

        constructor(superState: Parcelable) : super(superState)
        /**
         * The string is read after the parent state, in the same order writeToParcel writes it,
         * and changing only one side breaks restore.
         */
        constructor(`in`: Parcel, classLoader: ClassLoader?) : super(`in`, classLoader) {
            isForced = `in`.readString()
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.ClassLoaderCreator<SavedState> = object : Parcelable.ClassLoaderCreator<SavedState> {
                override fun createFromParcel(source: Parcel, loader: ClassLoader): SavedState {
                    return SavedState(source, loader)
                }

                // Without a class loader, null is passed on to the parent state.
                override fun createFromParcel(source: Parcel): SavedState {
                    return SavedState(source, null)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeString(isForced)
        }
    }

    public override fun onSaveInstanceState(): Parcelable? {
        // When the parent has no state, nothing is saved and isForced is not kept.
        val superState = super.onSaveInstanceState() ?: return null
        return SavedState(superState).apply {
            isForced = this@NewsV2FrameView.isForced.toString()
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is SavedState) {
            super.onRestoreInstanceState(state.superState)
            // "true" in any letter case gives true, any other string gives false, and null falls
            // back to true.
            isForced = state.isForced?.toBoolean() ?: true
            updateView()
        } else {
            // Any other state goes to the parent unchanged, leaving isForced as it was
            // constructed.
            super.onRestoreInstanceState(state)
        }
    }
}
