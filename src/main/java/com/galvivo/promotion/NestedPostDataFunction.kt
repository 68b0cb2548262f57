/*
 * Exposes PromotionImpl.generatePromotionViewPostData as a function value, passing both arguments
 * through and returning its result.
 */
package com.galvivo.promotion

import com.galvivo.ui.promotion.PromotionView

object NestedPostDataFunction : (PromotionView.WebViewInfo, String) -> String {
    override fun invoke(webViewInfo: PromotionView.WebViewInfo, postData: String): String {
        return PromotionImpl.generatePromotionViewPostData(webViewInfo, postData)
    }
}
