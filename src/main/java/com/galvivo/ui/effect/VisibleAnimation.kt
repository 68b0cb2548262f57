/*
 * Runs alpha fades for the press effect: startVisibleAnimation fades fromAlpha to toAlpha, and
 * startInvisibleAnimation fades back, each over delayMillis. isChanged records which one ran last,
 * so a repeated call in the same direction is ignored.
 */
package com.galvivo.ui.effect

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

// [alpha]动画操作类
class VisibleAnimation(
    private val view: View,
    private val fromAlpha: Float,
    private val toAlpha: Float,
    private val delayMillis: Long,
) {

    private val visibleAnimation = AlphaAnimation(fromAlpha, toAlpha).apply {
        duration = delayMillis
    }

    private val invisibleAnimation = AlphaAnimation(toAlpha, fromAlpha).apply {
        duration = delayMillis
    }

    /**
     * This is false until the first visible fade, so an initial startInvisibleAnimation does
     * nothing.
     */
    private var isChanged = false

    fun startInvisibleAnimation(
        start: (() -> Unit)? = null,
        end: (() -> Unit)? = null
    ) {
        if (!isChanged) {
            return
        }
        isChanged = false

        // The listener is replaced on each call, so only the latest callbacks run, and view.alpha
        // keeps the final value once the fade ends.
        invisibleAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                view.alpha = toAlpha
                start?.invoke()
            }

            override fun onAnimationEnd(animation: Animation) {
                view.alpha = fromAlpha
                end?.invoke()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })

        // Clearing first stops a fade in progress, so the direction switches at once.
        view.clearAnimation()
        view.startAnimation(invisibleAnimation)
    }

    fun startVisibleAnimation(
        start: (() -> Unit)? = null,
        end: (() -> Unit)? = null,
    ) {
        if (isChanged) {
            return
        }
        isChanged = true

        visibleAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                view.alpha = toAlpha
                start?.invoke()
            }

            override fun onAnimationEnd(animation: Animation) {
                end?.invoke()
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })

        view.clearAnimation()
        view.startAnimation(visibleAnimation)

    }

}
