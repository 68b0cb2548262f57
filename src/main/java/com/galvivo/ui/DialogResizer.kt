/*
 * Fits a dialog's content view to the part of the window left visible, as when a soft keyboard
 * covers the lower screen. The constructor takes the first child of the dialog's content frame, so
 * the dialog's content must be set first. start() sizes once and registers a global-layout
 * listener that repeats the check on every layout pass. stop() removes the listener and resets the
 * height to the root view's. visibleHeightPrevious makes passes with an unchanged visible height
 * do nothing.
 */
package com.galvivo.ui

import android.app.Dialog
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout

class DialogResizer(val dialog: Dialog)
{
    private val mChildOfContent: View
    private var visibleHeightPrevious : Int = 0

    init
    {
        val content = dialog.findViewById<FrameLayout>(android.R.id.content)
        mChildOfContent = content.getChildAt(0)
    }

    var observer : ViewTreeObserver = mChildOfContent.viewTreeObserver
    val listener : ViewTreeObserver.OnGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener
    {
        override fun onGlobalLayout()
        {
            resizeChildOfContent()
        }
    }

    private fun resizeChildOfContent()
    {

        val rect : Rect = Rect()
        mChildOfContent.getWindowVisibleDisplayFrame(rect)

        val visibleHeight : Int = rect.height()
        if (visibleHeight != visibleHeightPrevious)
        {
            val deviceHeight : Int = mChildOfContent.rootView.height

            if (deviceHeight == 0)
            {
                // Layout not measured yet.
                return
            }

            var deviceHeightDiff : Int = deviceHeight - visibleHeight
            // A loss of more than a quarter of the root height counts as a keyboard. With root
            // 2000 and visible 1200 the loss is 800, which is over 500, so the height becomes
            // 1200. With visible 1900 the loss is 100, so the height becomes 2000.
            if (deviceHeightDiff > deviceHeight / 4)
            {
                // keyboard probably just became visible.
                mChildOfContent.layoutParams.height = deviceHeight - deviceHeightDiff
            }
            else
            {
                // keyboard probably just became hidden.
                mChildOfContent.layoutParams.height = deviceHeight
            }
            mChildOfContent.requestLayout()
            visibleHeightPrevious = visibleHeight
        }
    }

    fun start()
    {
        resizeChildOfContent()

        if (!observer.isAlive()) observer = mChildOfContent.viewTreeObserver
        observer.addOnGlobalLayoutListener(listener)
    }

    fun stop()
    {
        if (!observer.isAlive()) observer = mChildOfContent.viewTreeObserver
        observer.removeOnGlobalLayoutListener(listener)

        val deviceHeight : Int = mChildOfContent.rootView.height
        mChildOfContent.layoutParams.height = deviceHeight;
        mChildOfContent.requestLayout()
        visibleHeightPrevious = deviceHeight
    }
}
