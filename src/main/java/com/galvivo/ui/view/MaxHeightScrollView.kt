/*
 * Caps a ScrollView's height at a pixel size looked up by name through Resource, so content taller
 * than that scrolls instead of growing the view.
 */
package com.galvivo.ui.view

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.ScrollView

import com.galvivo.ui.Resource

internal class MaxHeightScrollView : ScrollView {
    private val defaultHeight = 200
    /**
     * Stays 0 in edit mode and with the one-argument constructor, since init is not run in those
     * cases.
     */
    private var maxHeight = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if(!isInEditMode){
            init(context, attrs)
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        if(!isInEditMode) {
            init(context, attrs)
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) {
        if(!isInEditMode){
            init(context, attrs)
        }
    }

    private fun init(context: Context, attrs: AttributeSet) {
        maxHeight = Resource.getDimensionPixelSize(context,"com_galvivo_sdk_default_popup_scroll_max_height")
    }

    // Height is always limited to maxHeight, whatever the parent asks for.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, with maxHeight 600 and a parent spec of either EXACTLY 1000 or AT_MOST 400,
        // the spec passed on is AT_MOST 600 in both cases.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST))
    }
}
