/*
 * Reads a navigation JSON object into a gift box icon URL, a badge expiry in seconds and a list of
 * Menu entries. Each Menu may hold an Icon and a Contents object, built only when the matching
 * nested object is present. Every class keeps its source JSON so that toString can pretty-print
 * it.
 */
package com.galvivo.ui.promotion.news

import org.json.JSONException
import org.json.JSONObject

/**
 * JSONException can come from getJSONObject when an element of "menu_list" is not an object.
 */
class Navigation @Throws(JSONException::class) constructor(private val jsonObject: JSONObject) {
    var giftBoxIconUrl: String = ""
    var badgeExpireSecond = 0
    var menuList: ArrayList<Menu> = ArrayList()

    init {
        giftBoxIconUrl = jsonObject.optString("gift_box_icon_url")
        badgeExpireSecond = jsonObject.optInt("badge_expire_second")
        // Without a "menu_list" array the list stays empty; entries are kept in array order, and
        // the "order" value is not used to sort them.
        jsonObject.optJSONArray("menu_list")?.let {
            for (index in 0 until it.length()) {
                val jo = it.getJSONObject(index)
                menuList.add(Menu(jo))
            }
        }
    }

    override fun toString(): String = this.jsonObject.toString(4)

    class Menu(private val jsonObject: JSONObject) {
        var title: String = ""
        var id: Int = 0
        var order: Int = 0
        var promotionType = ""
        var icon: Icon? = null
        var bannerType: String = ""
        var contents: Contents? = null
        var lastBannerUpdated = 0

        // Scalar fields fall back to 0 or an empty string when absent.
        init {
            id = jsonObject.optInt("id")
            order = jsonObject.optInt("order")
            title = jsonObject.optString("title")
            promotionType = jsonObject.optString("promotion_type")
            bannerType = jsonObject.optString("banner_type")
            lastBannerUpdated = jsonObject.optInt("last_banner_updated")
            // icon and contents stay null unless the key holds a JSON object.
            jsonObject.optJSONObject("icon")?.let {
                icon = Icon(it)
            }
            jsonObject.optJSONObject("contents")?.let {
                contents = Contents(it)
            }
        }

        override fun toString(): String = this.jsonObject.toString(4)

        // Holds three icon strings, each an empty string when its key is missing.
        class Icon(private val jsonObject: JSONObject) {
            var onLightDark: String = ""
            var offLight: String = ""
            var offDark: String = ""

            init {
                onLightDark = jsonObject.optString("on_light_dark")
                offLight = jsonObject.optString("off_light")
                offDark = jsonObject.optString("off_dark")
            }

            override fun toString(): String = this.jsonObject.toString(4)
        }

        // Holds the "area", "link" and "accept" strings, each an empty string when missing.
        class Contents(private val jsonObject: JSONObject) {
            var area: String = ""
            var link: String = ""
            var accept: String = ""

            init {
                area = jsonObject.optString("area")
                link = jsonObject.optString("link")
                accept = jsonObject.optString("accept")
            }

            override fun toString(): String = this.jsonObject.toString(4)
        }
    }
}
