package com.galvivo.ui.effect

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.view.View

// [背景色]动画操作类
class ColorAnimation(
    private val view: View,
    private val fromColor: Int,
    private val toColor: Int,
    private val delayMillis: Long,
) {

    private var isChanged = false

    private val animator = ValueAnimator().apply {
        duration = delayMillis
        setEvaluator(ArgbEvaluator())
        addUpdateListener { view.setBackgroundColor(it.animatedValue as Int) }
    }

    /**
     * Fades the background from fromColor to toColor. Calls while already changed do nothing.
     */
    fun startChangeAnimation() {
        if (isChanged) return
        isChanged = true
        animator.cancel()
        animator.setIntValues(fromColor, toColor)
        animator.start()
    }

    /**
     * Fades the background back to fromColor, once per change.
     */
    fun startReverseAnimation() {
        if (!isChanged) return
        isChanged = false
        animator.cancel()
        animator.setIntValues(toColor, fromColor)
        animator.start()
    }
}
