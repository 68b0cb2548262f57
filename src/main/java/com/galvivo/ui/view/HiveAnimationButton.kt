/*
 * Turns an image view into a press button that plays one animated vector drawable on press and
 * another on release. A touch listener keeps isOnClicked so each animation plays once per change:
 * down, or moving back inside, plays the on animation, and moving outside, cancel or up plays the
 * off one. An up inside the bounds also calls the OnClickedListener 100 ms later. The resource ids
 * come from styleable attributes, defaulting to the close-button drawables.
 */
package com.galvivo.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.galvivo.ui.Logger
import com.galvivo.ui.R

internal class HiveAnimationButton : AppCompatImageView {
    /**
     * Holds the context passed to the constructor, used to read attributes and to build drawables.
     */
    internal var context : Context

    var onAnimationResourcesId = 0
    var offAnimationResourcesId = 0
    private var isOnClicked = false

    private var onClickedListener: OnClickedListener? = null

    constructor(context: Context) : super(context) {
        this.context = context
        onCreateView(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.context = context
        onCreateView(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.context = context
        onCreateView(attrs, defStyleAttr)
    }

    /**
     * Coordinates are relative to the view, and both edges count as inside; for a 100x50 view,
     * (100, 50) is inside and (120, 20) is not. A null view counts as outside.
     */
    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        return v?.run {
            !(e.x < 0f || e.y < 0f || e.x > measuredWidth || e.y > measuredHeight)
        } ?: false
    }

    private fun offAnimation(){
        if (offAnimationResourcesId != 0) {
            // A new drawable is built on each call, so the animation restarts from its first
            // frame; if create returns null, the image is cleared and nothing starts.
            AnimatedVectorDrawableCompat.create(context, offAnimationResourcesId).let{
                this.setImageDrawable(it)
                it?.start()
            }
        } else {
            Logger.i("OffAnimation attribute is not set")
        }
    }

    private fun onAnimation(){
        if (onAnimationResourcesId != 0) {
            AnimatedVectorDrawableCompat.create(context, onAnimationResourcesId).let {
                this.setImageDrawable(it)
                it?.start()
            }
        } else {
            Logger.i("OnAnimation attribute is not set")
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onCreateView(attrs: AttributeSet?, defStyleAttr: Int) {
        try {
            // A failure before the assignments leaves the ids at 0, and the animation methods then
            // only log.
            context.obtainStyledAttributes(attrs, R.styleable.HiveAnimationButton, defStyleAttr, 0).run {
                onAnimationResourcesId = getResourceId(
                    R.styleable.HiveAnimationButton_OnAnimation,
                    R.drawable.hive_default_popup_btn_close_up)
                offAnimationResourcesId = getResourceId(
                    R.styleable.HiveAnimationButton_OffAnimation,
                    R.drawable.hive_default_popup_btn_close_down)
                recycle()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
        setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                when(event.action){
                    MotionEvent.ACTION_CANCEL -> {
                        if (isOnClicked) {
                            isOnClicked = false
                            offAnimation()
                        }
                        return true
                    }
                    MotionEvent.ACTION_DOWN ->{
                        // Repeated down events while pressed do not restart the on animation.
                        if (isOnClicked) {
                            return true
                        }
                        isOnClicked = true
                        onAnimation()
                        return true
                    }
                    MotionEvent.ACTION_MOVE ->{
                        // Leaving the bounds drops the pressed look, and the gesture stays
                        // consumed so a later move back inside can press again.
                        if(!isViewInside(view,event)){
                            if (isOnClicked) {
                                isOnClicked = false
                                offAnimation()
                            }
                            return true
                        }
                        if (isOnClicked) {
                            return true
                        }
                        isOnClicked = true
                        onAnimation()
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        if (isOnClicked) {
                            isOnClicked = false
                            offAnimation()
                            // A release outside the bounds still plays the off animation but fires
                            // no click, and a release inside posts the click 100 ms after the off
                            // animation has been started.
                            if(isViewInside(view,event)){
                                postDelayed({
                                    onClickedListener?.onClick()
                                },100L)
                            }
                        }
                        return true
                    }
                }
                // Other actions are not consumed and leave isOnClicked unchanged.
                return false
            }
        })
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    fun setOnClickedListener(listener: OnClickedListener) {
        onClickedListener = listener
    }

    interface OnClickedListener{
        fun onClick()
    }
}
