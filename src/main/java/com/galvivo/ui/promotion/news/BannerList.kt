/*
 * Wraps a JSON object and turns each element of its "banner" array into a Banner that keeps its
 * own JSON for pretty printing.
 */
package com.galvivo.ui.promotion.news

import org.json.JSONObject

class BannerList(private val jsonObject: JSONObject) {
    var bannerList: ArrayList<Banner> = ArrayList()

    init {
        // A missing "banner" array leaves the list empty, while a non-object element makes
        // getJSONObject throw JSONException.
        jsonObject.optJSONArray("banner")?.let {
            for (index in 0 until it.length()) {
                val jo = it.getJSONObject(index)
                bannerList.add(Banner(jo))
            }
        }
    }

    /**
     * Pretty-prints the JSON with a four-space indent.
     */
    override fun toString(): String = this.jsonObject.toString(4)

    class Banner(private val jsonObject: JSONObject) {
        var pid: Int = 0
        var image: String = ""
        var link: String = ""
        var startUnixTime: Long = 0L
        var endUnixTime: Long = 0L
        var campaignType = ""
        var viewType = ""

        // Absent keys fall back to 0, 0L or an empty string; the timestamp keys are read with the
        // spelling shown here.
        init {
            pid = jsonObject.optInt("pid")
            image = jsonObject.optString("image")
            link = jsonObject.optString("link")
            startUnixTime = jsonObject.optLong("start_unixtimstamp", 0)
            endUnixTime = jsonObject.optLong("end_unixtimstamp", 0)
            campaignType = jsonObject.optString("type_camp")
            viewType = jsonObject.optString("view_type")
        }

        override fun toString(): String = this.jsonObject.toString(4)
    }
}
