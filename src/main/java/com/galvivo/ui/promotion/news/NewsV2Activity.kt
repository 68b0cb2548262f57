/*
 * Shows a tabbed promotion screen whose menus, banners, post data and listeners are read from
 * companion fields set before launch, while the launching intent carries a Data parcel with the
 * type, menu, orientation and forced flag. On a fresh start it picks the page matching the type or
 * menu, adds one hidden fragment per supported menu tagged with its menu index, and shows the
 * selected one; the tab list then switches pages through changeFragment. addView lays a frame or
 * fullscreen overlay over the content, and back presses go to that overlay first. In forced mode
 * the bottom bar is hidden, and releasing a touch inside the force button calls forceListener and
 * finishes.
 */
package com.galvivo.ui.promotion.news

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.SmoothScrollLinearLayoutManager
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton

import java.net.URLDecoder

import android.os.Parcel

import org.json.JSONObject

class NewsV2Activity: AppCompatActivity() {
    companion object {
        private const val KEY_VIEW_TYPE = "type"
        private const val KEY_PAGE_INDEX = "pageIndex"
        private const val KEY_SHOWING_VIEW_TYPE = "showingViewType"

        /**
         * Set in onCreate and cleared in finish, so isShow is true only between those two calls.
         */
        var instance: NewsV2Activity? = null
            private set

        fun isShow(): Boolean {
            return instance != null
        }

        /**
         * Read by initState, initFragment, initTabLayout and showOfferwall; while it is null no
         * fragments or tabs are built and the page stays 0.
         */
        var navigation: Navigation? = null
        lateinit var schemeEventFunc: ((Scheme) -> Boolean)

        var forceListener: ForceListener? = null
        /**
         * A null argument is ignored, so this setter cannot clear a listener that was set earlier.
         */
        fun setOnForceListener(listener: ForceListener?) {
            if (listener != null) {
                forceListener = listener
            }
        }

        /**
         * Handed to every frame and fullscreen overlay and to every web fragment.
         */
        var basePostData: JSONObject? = null

        var buttonClickedListener: ButtonClickedListener? = null
        fun setOnButtonClickedListener(listener: ButtonClickedListener?) {
            if (listener != null) {
                buttonClickedListener = listener
            }
        }

        var giftPidList: ArrayList<Int>? = null
        /**
         * Keyed by menu id; initFragment gives a banner fragment the list stored under its menu's
         * id, or null when no entry exists.
         */
        var bannerLists = hashMapOf<Int, BannerList>()

        var downloadBannerList = arrayListOf<Int>()
    }

    /**
     * Launch parameters read from the intent extra "data".
     */
    data class Data(
        val isForced: Boolean,
        val type: String,
        val menu: String?,
        val isPortrait: Boolean
    ): Parcelable {
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Fields are written in the order forced, type, menu, portrait, with booleans as 1 or
            // 0, and createFromParcel reads them back in that order, turning a null type into "".
            dest.writeInt(if (isForced) 1 else 0)
            dest.writeString(type)
            dest.writeString(menu)
            dest.writeInt(if (isPortrait) 1 else 0)
        }

        companion object CREATOR : Parcelable.Creator<Data> {
            override fun createFromParcel(source: Parcel) =
                Data(source.readInt() == 1, source.readString() ?: "", source.readString(), source.readInt() == 1)

            override fun newArray(size: Int): Array<Data?> = arrayOfNulls(size)
        }
    }

    interface ButtonClickedListener {
        fun onBanner(banner: BannerList.Banner)
        fun onClose()
    }

    interface ForceListener {
        fun getSavedForceTime(key: String): String
        fun onClickedForceButton(key: String)
    }

    private lateinit var forceTextView: AppCompatTextView
    private lateinit var forceBtn: AppCompatImageView
    private lateinit var closeBtn: HiveAnimationButton

    /**
     * Tracks whether the force button is drawn as pressed, so each on or off animation runs only
     * when the state flips.
     */
    private var isOnForce = false

    /**
     * Index into navigation.menuList of the selected tab; it is saved and restored across
     * recreation.
     */
    var pageIndex = 0

    private lateinit var frameLayout: FrameLayout
    private lateinit var fullscreenLayout: FrameLayout

    /**
     * The overlay currently tracked; back presses, state saving and the remove methods act on it.
     */
    private var showingView: NewsV2View? = null

    lateinit var data: Data

    /**
     * An open overlay takes the back press and nothing else runs; otherwise only visible
     * NewsV2Fragments keep their callbacks enabled, so the dispatcher in super reaches the shown
     * page's callback.
     */
    override fun onBackPressed() {
        if (showingView != null) {
            showingView?.onBackPressed()
            return
        }

        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment !is NewsV2Fragment) return@forEach

            fragment.backPressedCallback.isEnabled = fragment.isVisible
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        frameLayout.removeAllViews()
        super.onDestroy()
    }

    fun addView(scheme: Scheme) {
        val parameter = scheme.parameter

        // back_button defaults to "y", so the back button shows unless the scheme gives another
        // value; a non-blank url is URL-decoded as UTF-8, e.g. "a%20b" becomes "a b".
        val type = parameter["type"] ?: ""
        val backButton = (parameter["back_button"] ?: "y") == "y"
        val url = parameter["url"] ?: ""

        val decode = if (!url.isBlank()) URLDecoder.decode(url, "UTF-8")
        else url
        addView(viewType = type, url = decode, showBackButton =  backButton)
    }

    /**
     * forced defaults to data.isForced, so this must run after onCreate has set data. "external"
     * opens a browser and leaves showingView unchanged, and an unknown type does nothing. The
     * fullscreen view is not given the forced flag.
     */
    fun addView(viewType: String, url: String, showBackButton: Boolean = true, forced: Boolean = data.isForced) {
        when (viewType) {
            "frame" -> {
                showingView = NewsV2FrameView(this,
                    forced, url, basePostData, showBackButton
                ).apply {
                    setOnButtonClickListener(object : NewsV2View.ButtonClickListener {
                        override fun onBack() { removeFrameView() }
                    })

                    frameLayout.addView(this)
                }
            }
            "fullscreen" -> {
                showingView = NewsV2FullScreenView(this, url, basePostData, showBackButton).apply {
                    setOnButtonClickListener(object : NewsV2View.ButtonClickListener {
                        override fun onBack() { removeFullscreenView() }
                    })

                    fullscreenLayout.addView(this)
                }
            }
            "external" -> openExternalBrowser(url)
        }
    }

    fun removeFullscreenView() {
        // The guards let showOfferwall call both removers without knowing which overlay, if any,
        // is open.
        if (!::fullscreenLayout.isInitialized || fullscreenLayout.childCount < 1) return
        fullscreenLayout.removeView(showingView)
        showingView = null
    }

    fun removeFrameView() {
        if (!::frameLayout.isInitialized || frameLayout.childCount < 1) return
        frameLayout.removeView(showingView)
        showingView = null
    }

    /**
     * Any exception from startActivity, e.g. when no app can handle the URI, is printed and
     * swallowed.
     */
    fun openExternalBrowser(url: String) {
        val intentFilter = Intent(Intent.ACTION_VIEW)
        intentFilter.data = Uri.parse(url)
        try {
            startActivity(intentFilter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        // The theme is applied before setContentView so the layout inflates with it.
        setTheme(Resource.getStyleId(this, Resource.getThemeName("Theme.Hive.AppCompat.Translucent")))
        setContentView(R.layout.activity_promotion_news_v2)

        // The launching intent must carry "data"; without it this throws.
        data = intent.getParcelableExtra<Data>("data")!!

        frameLayout = findViewById(R.id.frameLayout_frameLayout)
        fullscreenLayout = findViewById(R.id.fullscreen_frameLayout)
        forceBtn = findViewById(R.id.forceBtn)
        forceTextView = findViewById(R.id.forceTextView)
        closeBtn = findViewById(R.id.frame_close_btn)

        window?.let { window ->
            Util.setOnSystemUiVisibilityChangeListener(window.decorView)
        }

        requestedOrientation =
            if (data.isPortrait) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        // On recreation the fragment manager brings back the earlier fragments, so only a fresh
        // start builds them; restoring rebuilds just the page index and the overlay.
        if (savedInstanceState == null) {
            initState()
        } else restoreState(savedInstanceState)

        // The tab list is built after pageIndex is final, so it highlights the right tab.
        initForceLayout()
        initTabLayout(pageIndex)
        initCloseButton()
    }

    private fun restoreState(savedInstanceState: Bundle) {
        pageIndex = savedInstanceState.getInt(KEY_PAGE_INDEX, 0)

        val viewType = savedInstanceState.getString(KEY_SHOWING_VIEW_TYPE)

        if (viewType != null) {
            // valueOf throws if the stored string is not a constant name of NewsV2View.ViewType.
            when (NewsV2View.ViewType.valueOf(viewType)) {
                NewsV2View.ViewType.FrameView ->
                    showingView = NewsV2FrameView(this).apply {
                        setOnButtonClickListener(object : NewsV2View.ButtonClickListener {
                            override fun onBack() { removeFrameView() }
                        })
                        onRestoreInstanceState(savedInstanceState)

                        frameLayout.addView(this)
                    }
                NewsV2View.ViewType.FullScreenView ->
                    showingView = NewsV2FullScreenView(this).apply {
                        setOnButtonClickListener(object : NewsV2View.ButtonClickListener {
                            override fun onBack() { removeFullscreenView() }
                        })
                        onRestoreInstanceState(savedInstanceState)

                        fullscreenLayout.addView(this)
                    }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_PAGE_INDEX, pageIndex)

        showingView?.let {
            it.onSaveInstanceState(outState)
            // The type key is written only when an overlay is open; a missing key tells
            // restoreState to restore none.
            outState.putString(KEY_SHOWING_VIEW_TYPE, it.viewType.value)
        }
        super.onSaveInstanceState(outState)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initCloseButton() {
        closeBtn.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            // Closing goes through finish, which also calls onClose and clears instance.
            override fun onClick() { finish() }
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initForceLayout() {
        val contentViewLayout = findViewById<FrameLayout>(R.id.contentViewLayout)
        val tabLayout = findViewById<ConstraintLayout>(R.id.tabLayout)
        val contentLayout = findViewById<ConstraintLayout>(R.id.contentLayout_bottom).apply {
            // INVISIBLE rather than GONE, so the bar still takes its space in forced mode.
            visibility = if (data.isForced) View.INVISIBLE else View.VISIBLE

            // Once laid out, keep the content clear of the bottom bar
            val vto = viewTreeObserver
            if (vto.isAlive) vto.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself on its first call, so the padding is set once.
                    if (vto.isAlive) vto.removeOnGlobalLayoutListener(this)

                    if (data.isForced) return

                    // The content gets bottom padding equal to the bar's height, e.g. a 120 px bar
                    // gives 120 px padding; in landscape the tab column is padded the same way.
                    contentViewLayout.setPadding(0, 0, 0, measuredHeight)
                    if (!Util.isPortrait(this@NewsV2Activity)) {
                        tabLayout.setPadding(0, 0, 0, measuredHeight)
                    }
                }
            })
        }

        val screenSize = Util.getScreenSize(this)
        val textViewTextSizePercent = Util.getFloat(this, "promotion_news_force_textView_height_percent")
        forceTextView.run {
            // Screen height times the percent gives pixels, and dividing by scaledDensity turns
            // them into sp for setTextSize, e.g. 2000 px × 0.02 = 40 px, which is 20 sp at density
            // 2.
            val textSize = screenSize.y * textViewTextSizePercent / resources.displayMetrics.scaledDensity
            setTextSize(textSize)
            setText(Resource.getString("hive_promotion_style_banner"))
        }

        // The force button only fires when the touch is released inside it
        findViewById<ConstraintLayout>(R.id.forceLayout).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                // DOWN presses the button, MOVE outside the view releases it and moving back
                // inside presses it again, CANCEL releases it, and UP while pressed releases it
                // and fires only when inside; each of these is consumed.
                when (event.action) {
                    MotionEvent.ACTION_CANCEL -> {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()
                        }
                        return true
                    }
                    MotionEvent.ACTION_DOWN -> {
                        return if (isOnForce) true
                        else {
                            isOnForce = true
                            startForceOnAnimation()
                            true
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (!isViewInside(v, event)) {
                            if (isOnForce) {
                                isOnForce = false
                                startForceOffAnimation()
                            }
                            return true
                        }

                        return if (isOnForce) true
                        else {
                            isOnForce = true
                            startForceOnAnimation()
                            true
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()

                            if (isViewInside(v, event)) {
                                val handler = Handler(Looper.getMainLooper())
                                // The listener call and finish are delayed 100 ms after the off
                                // animation starts.
                                handler.postDelayed({
                                    // The listener receives data.type as its key.
                                    forceListener?.onClickedForceButton(data.type)
                                    finish()
                                }, 100)
                                return true
                            }
                            return true
                        }

                        return true
                    }
                }
                // Other actions, such as a second pointer, are left unconsumed.
                return false
            }
        })
    }

    private fun initState() {
        // A "notice" type looks for the menu "fixed_notice", any other type for data.menu; the
        // first menu whose promotionType matches becomes the page. E.g. menus [fixed_event,
        // fixed_notice] with type "notice" give pageIndex 1, and no match keeps 0.
        val key = when(data.type) {
            "notice" -> "fixed_notice"
            else -> data.menu
        }

        if (key != null) {
            navigation?.menuList?.let {
                if (it.size <= 0) return@let

                for (i in it.indices) {
                    if (it[i].promotionType == key) {
                        pageIndex = i
                        break
                    }
                }
            }
        }

        initFragment(pageIndex)
    }

    private fun initFragment(openPageIndex: Int) {
        val fragmentList = arrayListOf<NewsV2Fragment>()
        val fragmentTags = arrayListOf<String>()

        // Only native banner menus and webview menus get a fragment, and each tag is the menu's
        // index, so tags can skip numbers: [webview, native notice, webview] gives tags "0" and
        // "2".
        navigation?.menuList?.forEachIndexed { menuIndex, menu ->
            val fragment = when (menu.contents?.area) {
                "native" -> {
                    when (menu.contents?.accept) {
                        "notice", "offerwall" -> null
                        "banner" -> NewsV2BannerFragment(menu, bannerLists[menu.id]?.bannerList)
                        else -> null
                    }
                }
                "webview" -> NewsV2WebFragment(menu, basePostData)
                else -> null
            }

            fragment?.let {
                fragmentList.add(it)
                fragmentTags.add(menuIndex.toString())
            }
        }

        supportFragmentManager.beginTransaction().let { transaction ->
            for (i in fragmentList.indices) {
                // Every fragment is added hidden into contentViewLayout, so only the one shown
                // below is visible.
                transaction.add(R.id.contentViewLayout, fragmentList[i], fragmentTags[i]).hide(fragmentList[i])
            }
            // The fragment whose tag equals the page index is shown; if that menu has no fragment,
            // no page is visible.
            fragmentList.getOrNull(fragmentTags.indexOf(openPageIndex.toString()))?.let { transaction.show(it) }
            transaction.commit()
        }
    }

    private fun initTabLayout(openPageIndex: Int) {
        val recyclerView = findViewById<RecyclerView>(R.id.tabList).apply {
            // Tabs run horizontally in portrait and vertically in landscape.
            layoutManager =
                if (Util.isPortrait(this@NewsV2Activity)) SmoothScrollLinearLayoutManager(this@NewsV2Activity, RecyclerView.HORIZONTAL, false)
                else SmoothScrollLinearLayoutManager(this@NewsV2Activity, RecyclerView.VERTICAL, false)

            smoothScrollToPosition(openPageIndex)
        }

        navigation?.menuList?.let { menuList ->
            recyclerView.adapter = NewsV2TabRecyclerViewAdapter(this, menuList, openPageIndex).apply {
                setOnItemClickListener(object : NewsV2TabRecyclerViewAdapter.OnItemClickListener {
                    override fun onItemClick(v: View, position: Int) {
                        this@NewsV2Activity.pageIndex = position
                        changeFragment(position)

                        recyclerView.smoothScrollToPosition(position)
                    }
                })
            }
        }
    }

    private fun startForceOnAnimation() {
        // The drawable comes from a named resource and the !! throws if it cannot be created; the
        // text color comes from the theme's on color, or black if it is not set.
        forceBtn.let { forceBtn ->
            val forceAvd = AnimatedVectorDrawableCompat.create(
                this,
                Resource.getDrawableId(this, "promotion_news_force_from_off_to_on")
            )!!
            forceBtn.setImageDrawable(forceAvd)
            forceAvd.start()

            theme.obtainStyledAttributes(R.styleable.NewsColorSytle).let { typedArray ->
                val textColor = typedArray.getColor(R.styleable.NewsColorSytle_newsOnColor, Color.BLACK)
                forceTextView.setTextColor(textColor)
            }
        }
    }

    private fun startForceOffAnimation() {
        // Mirrors startForceOnAnimation with the on-to-off drawable and the theme's off color.
        forceBtn.let { forceBtn ->
            val forceAvd = AnimatedVectorDrawableCompat.create(
                this,
                Resource.getDrawableId(this, "promotion_news_force_from_on_to_off")
            )!!
            forceBtn.setImageDrawable(forceAvd)
            forceAvd.start()

            theme.obtainStyledAttributes(R.styleable.NewsColorSytle).let { typedArray ->
                val textColor = typedArray.getColor(R.styleable.NewsColorSytle_newsOffColor, Color.BLACK)
                forceTextView.setTextColor(textColor)
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window?.let {
                it.decorView?.let {
                    // System UI visibility is set again each time the window regains focus.
                    Util.setSystemUiVisibility(it)
                }
            }
        }
    }

    override fun finish() {
        super.finish()
        // Passing 0, 0 removes the closing transition animation.
        overridePendingTransition(0, 0)

        buttonClickedListener?.onClose()
        instance = null
    }

    fun changeFragment(pageIndex: Int) {
        supportFragmentManager.beginTransaction().let { transaction ->
            for (fragment in supportFragmentManager.fragments) {
                if (!fragment.isHidden) transaction.hide(fragment)
            }
            // Each fragment is tagged with its menu index in initFragment, so the position finds
            // the fragment of that menu, if it has one.
            supportFragmentManager.findFragmentByTag(pageIndex.toString())?.let { transaction.show(it) }

            transaction.commit()
        }
    }

    /**
     * The first menu with promotionType "fixed_offerwall" wins: overlays are closed, its page is
     * shown and the tab list gets a new adapter so the highlight follows. Returns false when
     * navigation is null or no menu matches.
     */
    fun showOfferwall(): Boolean {
        navigation?.menuList?.let { menus ->
            for (i in menus.indices) {
                if (menus[i].promotionType == "fixed_offerwall") {
                    removeFrameView()
                    removeFullscreenView()
                    pageIndex = i
                    changeFragment(pageIndex)
                    initTabLayout(pageIndex)
                    return true
                }
            }
        }

        return false
    }

    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        // Touch coordinates are relative to the view, and the edges count as inside: with width
        // 200, x = 200 is inside while x = 201 and x = -1 are outside.
        return v != null && !(e.x < 0 || e.y < 0 || e.x > v.measuredWidth || e.y > v.measuredHeight)
    }
}
