package com.galvivo.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue

import androidx.appcompat.widget.AppCompatTextView

/**
 * Sizes its text to fill its height when fit is on, in steps of 10 px per draw pass: it grows
 * first, then shrinks, then scales down once more to 85%.
 */
class TextFitTextView : AppCompatTextView {
    internal var fit = false
    internal var expanded = false
    internal var shrinkedSize = 0f

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Adjusts the text size by one step toward the height of the view.
     *
     * @return true if the size was changed by a step and another pass is needed
     */
    fun fit(): Boolean {
        val viewHeight = height // Maximum height for the text.
        val lineCount = lineCount // Actual lines of text
        val rect = Rect()
        getLineBounds(0, rect)
        // The bottom of the last line's bounds is used as the height the text takes up.
        val h = getLineBounds(lineCount - 1, rect) // Actual height of text
        val textSize = textSize

        // It grows only until the first shrink step. After that, expanded stays true until the
        // next size change.
        return if (!expanded && h < viewHeight) { // Try increasing first if text is smaller than view. (for first view)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 10)
            true
        } else { // Otherwise reduce text size.
            expanded = true
            // It shrinks while the text overflows. It stops once the size drops below 8 px.
            if (h > viewHeight && textSize >= 8) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 10)
                true
            } else {
                // Final step: scale to 85% once. Afterwards textSize equals shrinkedSize, so later
                // passes skip this and return false.
                if (shrinkedSize != textSize) {
                    shrinkedSize = textSize * 0.85f
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, shrinkedSize)
                }
                false
            }
        }
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (fit) {
            // Draws again at once so the next step runs. This recursion ends when fit() returns
            // false.
            if (fit()) draw(canvas)
        }
    }

    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Resetting here makes the next size change run the grow-then-shrink cycle again.
        expanded = false
        shrinkedSize = 0f
    }

    fun setFitTextToBox(`is`: Boolean) {
        fit = `is`
    }

    companion object {
        internal val TAG = "TextFitTextView"
    }
}
