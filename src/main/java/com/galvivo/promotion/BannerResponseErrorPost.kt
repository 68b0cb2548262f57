/*
 * Runnable that reports a server response error to the banner listener, with a null banner list.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.ResultAPI

class BannerResponseErrorPost(val listener: Promotion.PromotionBannerInfoListener?,
                              val result:ResultAPI) : Runnable {
    override fun run() {
        listener?.onReceiveInfo(result, null)
    }
}
