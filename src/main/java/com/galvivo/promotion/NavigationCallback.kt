/*
 * Handles the navigation response. On failure it gathers the error objects' key/value pairs into
 * one debug log. On success it builds the UI Navigation from result3, stores it on NewsV2Activity
 * and preloads its images. It then parses menu_list into Menu objects and requests banner lists
 * for them.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.newsv2.Navigation
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.promotion.news.NewsV2Activity
import org.json.JSONArray
import org.json.JSONObject

object NavigationCallback : (Navigation) -> Unit {
    override fun invoke(navigation: Navigation) {
        LoggerImpl.d(Promotion.TAG, "[requestNavigation response]\n ${navigation.response}")
        if (!navigation.response.isSuccess) {
            val logMessage = StringBuilder("[requestNavigation response] isFailure errors =\n")
            navigation.response.errors?.let {
                // Entries that are not JSON objects give null and are skipped. Each remaining pair
                // is appended as {key, value} on its own line.
                for (i in 0 until it.length()) {
                    val jsonObject: JSONObject? = it.optJSONObject(i)
                    jsonObject?.keys()?.let { keys ->
                        while (keys.hasNext()) {
                            val k = keys.next()
                            val v = jsonObject?.opt(k)
                            logMessage.append("{$k, $v}\n")
                        }
                    }
                }
            }
            LoggerImpl.d(Promotion.TAG, logMessage.toString())
        } else {
            // A null result3 ends the success path with no log and no request.
            navigation.response.result3?.let {
                try {
                    val navigation = com.galvivo.ui.promotion.news.Navigation(it)
                    NewsV2Activity.navigation = navigation

                    PromotionImpl.preLoadImageNavigation(navigation)

                    val listMenu = arrayListOf<PromotionNetwork.Menu>()
                    val menuArray: JSONArray? = it.optJSONArray("menu_list")
                    menuArray?.let { array ->
                        for (i in 0 until array.length()) {
                            // getJSONObject throws on a non-object entry; the catch below then
                            // skips requestBannerList, while the stored navigation remains.
                            val jsonObject = array.getJSONObject(i)
                            listMenu.add(PromotionNetwork.Menu(jsonObject))
                        }
                    }
                    // Runs with an empty list when menu_list is absent.
                    PromotionImpl.requestBannerList(listMenu)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

}
