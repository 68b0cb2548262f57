/*
 * Runnable that GetBannerInfoCallback posts on success; it passes the result and banner list to
 * any set listener.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.ResultAPI

class BannerSuccessPost(val listener: Promotion.PromotionBannerInfoListener?,
                        val result:ResultAPI,
                        val bannerArrayList: ArrayList<Promotion.PromotionBanner>) : Runnable {
    override fun run() {
        listener?.onReceiveInfo(result, bannerArrayList)
    }
}
