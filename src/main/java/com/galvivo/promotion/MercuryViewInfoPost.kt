/*
 * Runnable that passes the view info list and result to an optional listener;
 * GetViewInfoForMercuryModuleCallback posts it to the main looper.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.ResultAPI

class MercuryViewInfoPost(val listener: Promotion.PromotionViewInfoListener?,
                          val result:ResultAPI,
                          val promotionViewInfoList: ArrayList<Promotion.PromotionViewInfo>) : Runnable {
    override fun run() {
        listener?.onReceiveInfo(result, promotionViewInfoList)
    }
}
