package com.galvivo.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * Frame that clips its children to a rounded rectangle. The corner radius scales with the view:
 * cornerSize at a height (VERTICAL) or width (HORIZONTAL) of baseSize.
 */
class RoundedCornerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var orientation = LinearLayout.VERTICAL
    private var baseSize = 0f
    private var cornerSize = 0f
    private val clipPath = Path()

    fun setScaledCornerSize(orientation: Int, baseSize: Float, cornerSize: Float) {
        this.orientation = orientation
        this.baseSize = baseSize
        this.cornerSize = cornerSize
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (baseSize > 0f) {
            val size = if (orientation == LinearLayout.VERTICAL) height else width
            val radius = cornerSize * size / baseSize
            clipPath.reset()
            clipPath.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, Path.Direction.CW)
            canvas.save()
            canvas.clipPath(clipPath)
            super.dispatchDraw(canvas)
            canvas.restore()
        } else {
            super.dispatchDraw(canvas)
        }
    }
}
