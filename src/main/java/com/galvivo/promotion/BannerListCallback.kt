/*
 * Takes the banner list response for one menu and parses its JSON into the UI BannerList. It
 * stores the list in NewsV2Activity.bannerLists under the menu id, replacing any earlier entry,
 * and then starts preloading its images.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.newsv2.BannerList
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.promotion.news.NewsV2Activity

class BannerListCallback(private val menu: PromotionNetwork.Menu) : (BannerList) -> Unit {
    override fun invoke(bannerList: BannerList) {
        LoggerImpl.d(Promotion.TAG, "requestBannerList response ${menu.id} ${bannerList.response}")
        val list = com.galvivo.ui.promotion.news.BannerList(bannerList.response.json)
        NewsV2Activity.bannerLists.put(menu.id, list)
        PromotionImpl.preLoadImageBannerList(list)
    }
}
