/*
 * Exposes PromotionImpl.generatePromotionViewPostData as a function value, forwarding both
 * arguments and returning its result.
 */
package com.galvivo.promotion

import com.galvivo.ui.promotion.PromotionView

object ShowPostDataFunction : (PromotionView.WebViewInfo, String) -> String {
    override fun invoke(webViewInfo: PromotionView.WebViewInfo, postData: String): String {
        return PromotionImpl.generatePromotionViewPostData(webViewInfo, postData)
    }
}
