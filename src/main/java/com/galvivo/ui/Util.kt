/*
 * Helpers that read resources by name, get the screen size and orientation, and keep a view in
 * immersive fullscreen and clear of display cutouts. Both the cutout padding and the system UI
 * flags are applied once and then applied again from listeners. The insets listener re-pads the
 * root view on each insets dispatch. The visibility listener restores the flags whenever the
 * system changes them.
 */
package com.galvivo.ui

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.WindowManager

object Util {

    fun getFloat(context: Context, name: String): Float {
        // getIdentifier returns 0 for an unknown name, and getValue then throws
        // Resources.NotFoundException.
        val id = context.resources.getIdentifier(name, "dimen", context.packageName)
        val value = TypedValue()
        // With resolveRefs true, references are followed. value.float is meaningful only when the
        // resource is float-typed, not a dimension with units.
        context.resources.getValue(id, value, true)
        return value.float
    }

    fun getScreenSize(context: Context): Point {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val size = Point()
        // The size is the app's display area, which may exclude system decorations.
        display.getSize(size)
        return size
    }

    fun isPortrait(context: Context): Boolean {
        val size = getScreenSize(context)
        // A square screen, where y equals x, counts as not portrait.
        return size.y > size.x
    }

    fun isTable(context: Context): Boolean {
        // If this resource is missing, getBoolean throws Resources.NotFoundException.
        val id = context.resources.getIdentifier("com_galvivo_sdk_ui_is_tablet", "bool", context.packageName)
        return context.resources.getBoolean(id)
    }

    /**
     * Sticky immersive mode hides the status and navigation bars. The layout flags lay out content
     * as if the bars were hidden, so it does not shift when they reappear.
     */
    internal val hiveUiFlags: Int
        get() = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)

    // Pads the root view by the display cutout's safe insets (API 28+)
    fun setDisplayCutoutNever(rootView: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            // Opaque black, so the padded cutout areas show black.
            rootView.setBackgroundColor(0xff000000.toInt())

            // rootWindowInsets is null until the view is attached. The resulting exception is
            // caught and printed, and the padding stays unchanged.
            try {
                val window = rootView.rootWindowInsets
                val displayCutout = window.displayCutout
                if (displayCutout != null) {
                    rootView.setPadding(displayCutout.safeInsetLeft, displayCutout.safeInsetTop, displayCutout.safeInsetRight, displayCutout.safeInsetBottom)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun setOnDisplayCutoutNever(rootView: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            rootView.setOnApplyWindowInsetsListener { view, insets ->
                setDisplayCutoutNever(view)
                // Returns the insets unconsumed, so child views still receive them.
                return@setOnApplyWindowInsetsListener insets
            }
        }
    }

    fun setOnSystemUiVisibilityChangeListener(view: View?) {
        if (view == null) {
            return
        }
        // The flags are set once up front, because the listener fires only on later changes.
        setSystemUiVisibility(view)
        view.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility != hiveUiFlags) {
                setSystemUiVisibility(view)
            }
        }
    }

    fun setSystemUiVisibility(view: View?) {
        if (view == null) {
            return
        }
        view.systemUiVisibility = hiveUiFlags
    }
}
