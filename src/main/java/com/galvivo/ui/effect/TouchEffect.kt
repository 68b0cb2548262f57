/*
 * Adds press feedback to a View through its touch listener: setTouchEffect drives a ColorAnimation
 * between the original colour and a pressed colour, and setVisibleEffect drives a VisibleAnimation
 * between two alpha values. In both, DOWN starts the pressed state. MOVE toggles pressed or
 * released depending on whether the touch point lies in the hit rectangle. UP or CANCEL releases
 * it. On UP inside the rectangle, the optional callback is posted to the main looper after
 * delayMillis. Each call replaces any touch listener already on the view.
 */
package com.galvivo.ui.effect

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View

@SuppressLint("ClickableViewAccessibility")
fun View.setTouchEffect(
    changeColor: Int = Color.argb(117, 0, 0, 0),
    originalColor: Int = Color.TRANSPARENT,
    delayMillis: Long = 150,
    customRect: Rect? = null,
    onClickListener: ((view: View) -> Unit)? = null,
) {

    // 按0.5比例混合按下颜色与原颜色
    val color = if (originalColor != Color.TRANSPARENT) {
        // With the default pressed colour argb(117,0,0,0) over opaque white, this gives
        // argb(186,127,127,127), since toInt truncates 127.5 to 127.
        Color.argb(
            (Color.alpha(originalColor) * 0.5f + Color.alpha(changeColor) * 0.5f).toInt(),
            (Color.red(originalColor) * 0.5f + Color.red(changeColor) * 0.5f).toInt(),
            (Color.green(originalColor) * 0.5f + Color.green(changeColor) * 0.5f).toInt(),
            (Color.blue(originalColor) * 0.5f + Color.blue(changeColor) * 0.5f).toInt()
        )
    } else changeColor

    // This is created once per call and shared by every later touch event of the view.
    val colorAnimation = ColorAnimation(this, originalColor, color, delayMillis)

    // Returning true consumes the event, so the view's own onTouchEvent does not run and a
    // listener set with setOnClickListener is not triggered.
    this.setOnTouchListener { touchView, event ->

        val rect = customRect ?: Rect(touchView.left, touchView.top, touchView.right, touchView.bottom)
        // This compares the raw action, not actionMasked. Pointer events reach the else
        // branch.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                colorAnimation.startChangeAnimation()
            }

            MotionEvent.ACTION_MOVE -> {
                // The rectangle uses parent coordinates, so the view-relative event position is
                // shifted by left and top before the test, and a customRect must use the same
                // space.
                if (!rect.contains(
                        touchView.left + event.x.toInt(),
                        touchView.top + event.y.toInt()
                    )
                ) {
                    colorAnimation.startReverseAnimation()
                } else {
                    colorAnimation.startChangeAnimation()
                }
            }

            MotionEvent.ACTION_UP -> {
                colorAnimation.startReverseAnimation()
                // Release starts before the hit test, so it runs even when the finger lifts
                // outside.
                if (rect.contains(
                        touchView.left + event.x.toInt(),
                        touchView.top + event.y.toInt()
                    )
                ) {
                    onClickListener?.let {
                        // The callback uses the main-looper Handler rather than the view, so it
                        // still runs if the view is detached within delayMillis.
                        Handler(Looper.getMainLooper()).postDelayed({
                            it.invoke(this)
                        }, delayMillis)
                    } ?: return@setOnTouchListener true


                }
            }

            MotionEvent.ACTION_CANCEL -> {
                colorAnimation.startReverseAnimation()
            }

            else -> {
                return@setOnTouchListener false
            }
        }
        return@setOnTouchListener true
    }

}

@SuppressLint("ClickableViewAccessibility")
fun View.setVisibleEffect(
    fromAlpha: Float = 0f,
    toAlpha: Float = 1f,
    delayMillis: Long = 150,
    customRect: Rect? = null,
    onClickListener: ((view: View) -> Unit)? = null
) {

    // This follows the same flow as setTouchEffect but animates alpha, and with the defaults the
    // view ends at alpha 0 after each release.
    val visibleAnimation = VisibleAnimation(this, fromAlpha, toAlpha, delayMillis)

    this.setOnTouchListener { touchView, event ->

        val rect = customRect ?: Rect(touchView.left, touchView.top, touchView.right, touchView.bottom)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                visibleAnimation.startVisibleAnimation()
            }

            MotionEvent.ACTION_MOVE -> {
                if (!rect.contains(
                        touchView.left + event.x.toInt(),
                        touchView.top + event.y.toInt()
                    )
                ) {
                    visibleAnimation.startInvisibleAnimation()
                } else {
                    visibleAnimation.startVisibleAnimation()
                }
            }

            MotionEvent.ACTION_UP -> {
                visibleAnimation.startInvisibleAnimation()
                if (rect.contains(
                        touchView.left + event.x.toInt(),
                        touchView.top + event.y.toInt()
                    )
                ) {
                    onClickListener?.let {
                        Handler(Looper.getMainLooper()).postDelayed({
                            it.invoke(this)
                        }, delayMillis)
                    } ?: return@setOnTouchListener true
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                visibleAnimation.startInvisibleAnimation()
            }

            else -> {
                return@setOnTouchListener false
            }
        }
        return@setOnTouchListener true
    }

}
