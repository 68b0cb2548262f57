/*
 * A LinearLayoutManager whose smoothScrollToPosition runs a custom LinearSmoothScroller at a fixed
 * speed of milliseconds per inch. The scroller stops once the target is fully visible, at
 * whichever edge it reaches first. The scroller is started from a post to the main looper, so
 * scrolling begins after the current message finishes, not inside the call. The inner scroller
 * asks the outer manager for direction vectors.
 */
package com.galvivo.ui

import android.content.Context
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class SmoothScrollLinearLayoutManager(private val mContext: Context, orientation: Int, reverseLayout: Boolean) : LinearLayoutManager(mContext, orientation, reverseLayout) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        val smoothScroller = AnySnappedSmoothScroller(mContext)
        smoothScroller.targetPosition = position
        // Deferring the start lets any layout or adapter change in the current message finish
        // before the scroller begins.
        Handler(Looper.getMainLooper()).post { startSmoothScroll(smoothScroller) }
    }

    inner class AnySnappedSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        val MILLISECONDS_PER_INCH = 110f

        override fun getVerticalSnapPreference(): Int {
            // SNAP_TO_ANY does not force the target to the start or end edge. The scroll stops as
            // soon as the item is fully in view.
            return SNAP_TO_ANY
        }

        override fun getHorizontalSnapPreference(): Int {
            return SNAP_TO_ANY
        }

        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
            // Example: at 480 dpi this is 110 / 480 ≈ 0.229 ms per pixel, so 1000 px takes about
            // 229 ms.
            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
        }

        override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
            // Uses the outer manager's vector, which accounts for its orientation and
            // reverseLayout.
            return this@SmoothScrollLinearLayoutManager.computeScrollVectorForPosition(targetPosition)
        }
    }
}
