/*
 * Returns localized promotion strings looked up by resource name, and an empty string when the
 * lookup returns null.
 */
package com.galvivo.promotion

import android.content.Context
import com.galvivo.ui.Resource

object PromotionWords {
    fun getProgressDialogText(context: Context): String {
        return Resource.getString("hive_promotion_in_progress") ?: ""
    }

    fun getTextForCustomSizeView(context: Context): String {
        return Resource.getString("hive_promotion_style_banner") ?: ""
    }
}
