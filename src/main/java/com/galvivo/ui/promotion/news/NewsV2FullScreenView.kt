/*
 * Shows the news web page full screen with a back button that calls onBackPressed and a close
 * button that finishes the hosting activity. onCreateView inflates the layout into this view and
 * binds rootView and webView before wiring the buttons, because both button setups read rootView.
 * On attach, the root gets its display-cutout setup from two Util calls.
 */
package com.galvivo.ui.promotion.news

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.R
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton
import org.json.JSONObject

internal class NewsV2FullScreenView : NewsV2View {
    private lateinit var rootView: ViewGroup
    private lateinit var closeBtn: HiveAnimationButton
    private lateinit var backBtn: HiveAnimationButton

    constructor(activity: Activity, url: String = "", basePostData: JSONObject? = null, showBackButton: Boolean = true) : super(activity, url, basePostData, showBackButton) {
        viewType = ViewType.FullScreenView
        initialize()
    }

    private fun initBackButton() {
        backBtn = rootView.findViewById<HiveAnimationButton>(R.id.back_imageView).apply {
            setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                override fun onClick() {
                    onBackPressed()
                }
            })
            // Hiding with INVISIBLE keeps the back button's space in the layout.
            visibility = if (showBackButton) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun initCloseButton() {
        closeBtn = rootView.findViewById<HiveAnimationButton>(R.id.close_imageView).apply {
            setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                override fun onClick() {
                    activity.finish()
                }
            })
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // rootView must already be inflated here, or reading the lateinit field throws.
        Util.setDisplayCutoutNever(rootView)
        Util.setOnDisplayCutoutNever(rootView)
    }

    override fun onCreateView() {
        rootView = inflate(activity, R.layout.news_v2_fullscreen_view, this) as ViewGroup
        webView = rootView.findViewById<HiveWebView>(R.id.webView)
        initBackButton()
        initCloseButton()
    }
}
