/*
 * Displays text with every ordinary space turned into a non-breaking one.
 */
package com.galvivo.ui.view

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.AttributeSet
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

class CharacterWrapTextView : AppCompatTextView {
    constructor(context: Context): super(context)

    constructor(context: Context,attrs: AttributeSet): super(context, attrs)

    constructor(context: Context,attrs: AttributeSet,defStyleAttr: Int): super(context, attrs, defStyleAttr)


    // Spaces become non-breaking spaces, so lines are not broken at word boundaries.
    override fun setText(text: CharSequence?, type: TextView.BufferType) {
        super.setText(text?.let { noBreakSpaces(it) }, type)
    }

    private fun noBreakSpaces(text: CharSequence): CharSequence {
        // Only U+0020 is replaced, so tabs and newlines still break; for example, "a b\nc" keeps
        // its line break while "a b" stays together.
        if (text !is Spanned) return "$text".replace(" ", "\u00A0")
        val builder = SpannableStringBuilder(text)
        // Each replacement swaps one char for one, so loop indices and span positions stay valid.
        for (i in builder.indices) if (builder[i] == ' ') builder.replace(i, i + 1, "\u00A0")
        return builder
    }

}
