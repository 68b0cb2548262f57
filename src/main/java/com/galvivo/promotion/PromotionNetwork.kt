/*
 * Sends the promotion endpoints' HTTP requests and turns their JSON replies into small data
 * objects for the caller. Most calls create a Protocol, add a common body via setBasePostBody
 * (built by putPromotionBasePostData from the current account, device and app settings), add an
 * endpoint-specific promotion object, then send it with requestAsyncDefault and pass the parsed
 * response to the callback. The cpi and navigation calls instead set flat parameters and skip the
 * common body. The nested classes read the JSON that init's webviews and related replies return,
 * filling defaults when fields are missing, and toString prints the source JSON rather than the
 * fields.
 */
package com.galvivo.promotion

import android.text.TextUtils
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.promotionv2.Banner
import com.prilerex.hiveprotocol.promotionv2.Cpi
import com.prilerex.hiveprotocol.promotionv2.Init
import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.prilerex.hiveprotocol.promotionv2.MoreGamesClick
import com.prilerex.hiveprotocol.promotionv2.NewsLogClickBanner
import com.prilerex.hiveprotocol.promotionv2.NewsLogOpenBanner
import com.prilerex.hiveprotocol.promotionv2.Review
import com.prilerex.hiveprotocol.promotionv2.ReviewClick
import com.prilerex.hiveprotocol.promotionv2.UaUser
import com.prilerex.hiveprotocol.promotionv2.VideoClose
import com.prilerex.hiveprotocol.promotionv2.VideoEnd
import com.prilerex.hiveprotocol.promotionv2.newsv2.BannerList
import com.prilerex.hiveprotocol.promotionv2.newsv2.Navigation
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import app.hive.RequestKey
import java.util.Locale
import json.util.prepareJsonObject
import json.util.putValue
import org.json.JSONException
import org.json.JSONObject

object PromotionNetwork {
    /**
     * Read each time a common body is built and sent as the game object's additionalinfo, so a
     * value set here appears in every later request until it is changed.
     */
    var additionalInfo = ""


    /**
     * Builds a fresh user/game body and copies its two parts into the protocol's parameters; the
     * calling method adds its own promotion object afterwards.
     */
    private fun setBasePostBody(protocol: Protocol<*>): Protocol<*> {
        LoggerImpl.i("[PromotionNetwork] setBasePostBody")
        val jsonObj = JSONObject()
        jsonObj.putPromotionBasePostData()

        // If putPromotionBasePostData failed before writing user or game, optJSONObject yields
        // null for that key.
        protocol.putParam(RequestKey.KEY_user, jsonObj.optJSONObject("user"))
        protocol.putParam(RequestKey.KEY_game, jsonObj.optJSONObject("game"))

        // isNull is true both when the key is absent and when it holds JSON null, so an explicit
        // null promotion is written only when no promotion object is already present; a promotion
        // object set earlier is kept.
        if (protocol.request.jsonData.isNull("promotion")) {
            protocol.putParam(RequestKey.KEY_promotion, JSONObject.NULL)
        }

        return protocol
    }


    /**
     * Asks the server which webviews to show for a content key; the callback receives the whole
     * response, its result code, and the webviews parsed into WebViewInfo objects.
     */
    fun init(
            contentKey: String?,
            webViewType: Promotion.PromotionWebviewType,
            forced: Boolean,
            argDeeplinkJsonObj: JSONObject? = null,
            callback: ((Init, resultCode: Int, WebViewList: ArrayList<WebViewInfo>) -> Unit)
    ) {
        val protocol = Protocol { Init() }
        val promotionJsonObj = JSONObject()
        try {
            putValue(promotionJsonObj, RequestKey.KEY_content_key, contentKey)
            // pid is always sent as 0 for this request.
            putValue(promotionJsonObj, RequestKey.KEY_pid, 0)
            putValue(promotionJsonObj, RequestKey.KEY_type_webview, webViewType.value)
            // The flag goes out as the strings "on" or "off", not as a JSON boolean.
            putValue(promotionJsonObj, RequestKey.KEY_forced, if (forced) "on" else "off")
            putValue(promotionJsonObj, RequestKey.KEY_deeplink, argDeeplinkJsonObj)
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] init Exception: $e")
        }

        setBasePostBody(protocol)

        // Written after setBasePostBody, so this object replaces the JSON null it may have put
        // under promotion.
        protocol.putParam(RequestKey.KEY_promotion, promotionJsonObj)

        // The list is built without checking for success, so the result code is how the caller
        // tells failure apart; a missing webviews array gives an empty list.
        protocol.requestAsyncDefault { initResponse ->
            val list2 = ArrayList<WebViewInfo>()
            val jsonArray = initResponse.response.webviews
            if (jsonArray != null) {
                val size = jsonArray.length()
                if (size > 0) {
                    for (i in 0 until size) {
                        val objJson = jsonArray.optJSONObject(i)
                        // Entries that are not JSON objects are skipped, so for webviews like
                        // [obj, "x", obj] the callback gets two WebViewInfo items.
                        if (objJson != null) {
                            val webViewInfo = WebViewInfo(objJson)
                            list2.add(webViewInfo)
                        }
                    }
                }
            }

            callback(initResponse, initResponse.response.resultCode, list2)
        }
    }

    /**
     * Fills this object with user, game and a null promotion entry and returns it for chaining;
     * any exception is logged and leaves only the keys written so far.
     */
    internal fun JSONObject.putPromotionBasePostData(): JSONObject {
        LoggerImpl.i("[PromotionNetwork] putPromotionBasePostData")

        try {
            val authAccount = AuthV4Impl.accountV4
            var vid: String? = authAccount.vid
            val vidType: String?

            // fallback values when the account has no vid yet
            if (vid.isNullOrBlank()) {
                vid = "-703"
                vidType = "v1"
            } else {
                vid = authAccount.vid
                vidType = authAccount.vidType
            }

            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            // Uses the most recent activity's display size; width and height are sent as strings,
            // not numbers.
            val point = Android.getDisplaySize(HiveActivity.getRecentActivity())


            val userObj = JSONObject()
            // prepareJsonObject runs before the user fields are written, so anything it sets can
            // be overwritten by the putValue calls below.
            prepareJsonObject(userObj)
            putValue(userObj, RequestKey.KEY_vid, vid)
            putValue(userObj, RequestKey.KEY_vid_type, vidType)
            putValue(userObj, RequestKey.KEY_uid, authAccount.uid)
            putValue(userObj, RequestKey.KEY_world, ConfigurationImpl.serverId)
            putValue(userObj, RequestKey.KEY_did, did)
            // mac is always sent as JSON null.
            putValue(userObj, RequestKey.KEY_mac, JSONObject.NULL)
            putValue(userObj, RequestKey.KEY_advertising_id, Android.getAdvertisingId())
            // The limit-ad-tracking flag is sent as 1 or 0.
            putValue(userObj, RequestKey.KEY_is_limit_ad_tracking, if (Android.isLimitAdTracking) 1 else 0)
            putValue(userObj, RequestKey.KEY_language, ConfigurationImpl.hiveLanguage)
            putValue(userObj, RequestKey.KEY_country, Android.getCountry())
            putValue(userObj, RequestKey.KEY_width, point.x.toString())
            putValue(userObj, RequestKey.KEY_height, point.y.toString())
            putValue(userObj, RequestKey.KEY_device, Android.deviceModel)
            putValue(userObj, RequestKey.KEY_os_version, Android.getOSVersion())

            val gameObj = JSONObject()
            putValue(gameObj, RequestKey.KEY_appid, Configuration.appId)
            putValue(gameObj, RequestKey.KEY_app_version, Android.getAppVersion())
            putValue(gameObj, RequestKey.KEY_app_versioncode, Android.getAppVersionCode())
            // lib_version is always sent as JSON null.
            putValue(gameObj, RequestKey.KEY_lib_version, JSONObject.NULL)
            putValue(gameObj, RequestKey.KEY_sdk_version, Configuration.hiveSDKVersion)
            putValue(gameObj, RequestKey.KEY_additionalinfo, additionalInfo)

            putValue(this, RequestKey.KEY_user, userObj)
            putValue(this, RequestKey.KEY_game, gameObj)
            // Written as null here; request methods that carry data replace it with their own
            // promotion object.
            putValue(this, RequestKey.KEY_promotion, JSONObject.NULL)

        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] putPromotionBasePostData Exception : $e")
        }

        return this
    }

    /**
     * Requests banners for a campaign and banner type and hands back the raw response plus the
     * banners parsed into PromotionBanner objects.
     */
    fun banner(
            typeCamp: String,
            typeBanner: String,
            callback: ((resultPromotionBanner: Banner, resultPromotionBannerList: ArrayList<Promotion.PromotionBanner>) -> Unit)
    ) {
        val protocol = Protocol { Banner() }
        val promotionJsonObj = JSONObject()
        try {
            putValue(promotionJsonObj, RequestKey.KEY_type_camp, typeCamp)
            putValue(promotionJsonObj, RequestKey.KEY_type_banner, typeBanner)
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] banner Exception: $e")
        }

        setBasePostBody(protocol)

        protocol.putParam(RequestKey.KEY_promotion, promotionJsonObj)

        protocol.requestAsyncDefault { bannerResponse ->
            val list = ArrayList<Promotion.PromotionBanner>()
            // The list stays empty unless the response reports success, so a failed call still
            // runs the callback, with an empty list.
            if (bannerResponse.response.isSuccess) {
                val list2 = bannerResponse.response.banners
                if (list2 != null) {
                    val size = list2.length()
                    if (size > 0) {
                        for (i in 0 until size) {
                            val objJson = list2.optJSONObject(i)
                            // Non-object entries in the banners array are skipped rather than
                            // stopping the loop.
                            if (objJson != null) {
                                list.add(Promotion.PromotionBanner(objJson))
                            }
                        }
                    }
                }
            }

            callback(bannerResponse, list)
        }
    }

    /**
     * Sends the same two keys as banner but returns the BannerList response unparsed.
     */
    fun bannerList(
            campaignType: String,
            bannerType: String,
            callback: ((BannerList) -> Unit)
    ) {
        val protocol = Protocol { BannerList() }
        val promotionJsonObj = JSONObject()
        try {
            putValue(promotionJsonObj, RequestKey.KEY_type_camp, campaignType)
            putValue(promotionJsonObj, RequestKey.KEY_type_banner, bannerType)
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] bannerList Exception: $e")
        }

        setBasePostBody(protocol)

        protocol.putParam(RequestKey.KEY_promotion, promotionJsonObj)

        protocol.requestAsyncDefault { bannerListResponse ->
            callback(bannerListResponse)
        }
    }



    /**
     * Requests invitation data for the current user; the second callback argument is null when the
     * call fails or the content cannot be read as AppInvitationData.
     */
    fun uaUser(callback: ((UaUser, appInvitationData: Promotion.AppInvitationData?) -> Unit)) {
        val protocol = Protocol { UaUser() }
        setBasePostBody(protocol)

        protocol.requestAsyncDefault { uaUserResponse ->
            var data: Promotion.AppInvitationData? = null
            if (uaUserResponse.response.isSuccess) {
                try {
                    // The content object is converted to a string and parsed again by the
                    // AppInvitationData constructor; a parse error is logged and data stays null.
                    data = Promotion.AppInvitationData(uaUserResponse.response.contentJSONObject.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                    LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] uaUser Exception: $e")
                }

            }
            callback(uaUserResponse, data)
        }
    }

    /**
     * Sends flat parameters without the common user/game body.
     */
    fun cpi(authType: String, callback: ((Cpi) -> Unit)) {
        val protocol = Protocol { Cpi() }
        try {
            protocol.putParam(RequestKey.KEY_appid, ConfigurationImpl.appId)
            // The device id key depends on authType: exactly "v1" reads AuthKeys.DID, while
            // anything else, including null, reads AuthV4Keys.DID; TextUtils.equals tolerates a
            // null authType.
            protocol.putParam(
                    RequestKey.KEY_did, Property.INSTANCE.getValue(
                    if (TextUtils.equals(
                            authType,
                            "v1"
                    )
                    ) AuthKeys.DID else AuthV4Keys.DID
            )
            )
            protocol.putParam(RequestKey.KEY_vid_type, authType)
            protocol.putParam(RequestKey.KEY_device, Android.deviceModel)
            protocol.putParam(RequestKey.KEY_os_version, Android.getOSVersion())
            protocol.putParam(RequestKey.KEY_referrer, AnalyticsReferrerSender.referrer)
            protocol.putParam(
                    RequestKey.KEY_game_language,
                    ConfigurationImpl.hiveLanguage
            )
            protocol.putParam(RequestKey.KEY_device_language, Android.getLanguage())
            protocol.putParam(RequestKey.KEY_hive_country, ConfigurationImpl.hiveCountry)
            protocol.putParam(RequestKey.KEY_advertising_id, Android.getAdvertisingId())
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] cpi Exception: $e")
        }

        protocol.requestAsyncDefault { cpiResponse ->
            callback(cpiResponse)
        }
    }

    /**
     * Like cpi, this uses flat parameters and no common body.
     */
    fun navigation(callback: ((Navigation) -> Unit)) {
        val protocol = Protocol { Navigation() }
        try {
            protocol.putParam(RequestKey.KEY_appid, ConfigurationImpl.appId)
            protocol.putParam(
                    RequestKey.KEY_game_language,
                    ConfigurationImpl.hiveLanguage
            )
            protocol.putParam(RequestKey.KEY_hive_country, ConfigurationImpl.hiveCountry)
            protocol.putParam(RequestKey.KEY_server_id, ConfigurationImpl.serverId)
            protocol.putParam(RequestKey.KEY_age_gate_u13, ConfigurationImpl.ageGateU13)
            protocol.putParam(
                    RequestKey.KEY_hive_theme,
                    ConfigurationImpl.hiveTheme.value.lowercase(Locale.US)
            )
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] navigation Exception: $e")
        }

        protocol.requestAsyncDefault { navigationResponse ->
            callback(navigationResponse)
        }
    }

    /**
     * Sends only the common body, so promotion stays JSON null.
     */
    fun review(callback : ((Review) -> Unit)) {
        val protocol = Protocol { Review() }
        setBasePostBody(protocol)

        protocol.requestAsyncDefault { reviewResponse ->
            callback(reviewResponse)
        }
    }

    /**
     * Reports which review button the user pressed and also records it in analytics.
     */
    fun reviewClick(userSelected: String, callback: ((ReviewClick) -> Unit)) {
        val protocol = Protocol { ReviewClick() }
        val promotionJsonObj = JSONObject()
        try {
            putValue(promotionJsonObj, RequestKey.KEY_type_button, userSelected)
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] reviewClick Exception: $e")
        }

        setBasePostBody(protocol)
        protocol.putParam(RequestKey.KEY_promotion, promotionJsonObj)

        protocol.requestAsyncDefault { reviewClickResponse ->
            callback(reviewClickResponse)
        }

        // The analytics event is sent as soon as the request is started, without waiting for the
        // response, so it is recorded even when the server call fails.
        AnalyticsImpl.sendReviewClick(userSelected)
    }

    /**
     * Reports how a video was closed, with its pid, close type, message and runtime.
     */
    fun videoClose(pid: Int, type: String, errorMessage: String, runtime: Int, callback: ((VideoClose) -> Unit)) {
        val protocol = Protocol { VideoClose() }
        val promotionJsonObj = JSONObject()
        try {
            putValue(promotionJsonObj, RequestKey.KEY_pid, pid)
            putValue(promotionJsonObj, RequestKey.KEY_type_video_close, type)
            putValue(promotionJsonObj, RequestKey.KEY_message, errorMessage)
            putValue(promotionJsonObj, RequestKey.KEY_runtime, runtime)
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] moreGamesClick Exception: $e")
        }

        setBasePostBody(protocol)
        protocol.putParam(RequestKey.KEY_promotion, promotionJsonObj)

        protocol.requestAsyncDefault { videoCloseResponse ->
            callback(videoCloseResponse)
        }
    }

    /**
     * Reports that the video with this pid played to the end.
     */
    fun videoEnd(pid: Int, callback: ((VideoEnd) -> Unit)) {
        val protocol = Protocol { VideoEnd() }
        val promotionJsonObj = JSONObject()
        try {
            putValue(promotionJsonObj, RequestKey.KEY_pid, pid)
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] moreGamesClick Exception: $e")
        }


        setBasePostBody(protocol)
        protocol.putParam(RequestKey.KEY_promotion, promotionJsonObj)

        protocol.requestAsyncDefault { videoEndResponse ->
            callback(videoEndResponse)
        }
    }

    /**
     * Sends only the common body.
     */
    fun moreGames(callback: ((MoreGames) -> Unit)) {
        val protocol = Protocol { MoreGames() }
        setBasePostBody(protocol)

        protocol.requestAsyncDefault { moreGamesResponse ->
            callback(moreGamesResponse)
        }
    }

    /**
     * Same body shape as reviewClick, but there is no analytics call.
     */
    fun moreGamesClick(userSelected: String, callback: ((MoreGamesClick) -> Unit)) {
        val protocol = Protocol { MoreGamesClick() }
        val promotionJsonObj = JSONObject()
        try {
            putValue(promotionJsonObj, RequestKey.KEY_type_button, userSelected)
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] moreGamesClick Exception: $e")
        }

        setBasePostBody(protocol)
        protocol.putParam(RequestKey.KEY_promotion, promotionJsonObj)
        protocol.requestAsyncDefault { moreGamesClickResponse ->
            callback(moreGamesClickResponse)
        }
    }

    /**
     * Logs that a news banner was opened; the bucket number comes from the webview's banner detail
     * and is null when the webview has none.
     */
    fun newsLogOpenAPI(webviewInfo: WebViewInfo, callback: ((NewsLogOpenBanner) -> Unit)) {
        val protocol = Protocol { NewsLogOpenBanner() }
        val promotionJsonObj = JSONObject()
        try {
            putValue(promotionJsonObj, RequestKey.KEY_pid, webviewInfo.pid)
            putValue(promotionJsonObj, RequestKey.KEY_bucket_number, webviewInfo.bannerDetail?.bucketNumber)
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] newsLogOpenAPI Exception: $e")
        }

        setBasePostBody(protocol)
        protocol.putParam(RequestKey.KEY_promotion, promotionJsonObj)

        protocol.requestAsyncDefault { newsLogOpenBannerResponse ->
            callback(newsLogOpenBannerResponse)
        }
    }

    /**
     * Logs a banner click for a known webview, sending its pid and the bucket number when a banner
     * detail exists.
     */
    fun newsLogClickAPI(webviewInfo: WebViewInfo, callback: ((NewsLogClickBanner) -> Unit)) {
        val protocol = Protocol { NewsLogClickBanner() }
        val promotionJsonObj = JSONObject()
        try {
            putValue(promotionJsonObj, RequestKey.KEY_pid, webviewInfo.pid)
            putValue(promotionJsonObj, RequestKey.KEY_bucket_number, webviewInfo.bannerDetail?.bucketNumber)
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] newsLogClickAPI Exception: $e")
        }

        setBasePostBody(protocol)
        protocol.putParam(RequestKey.KEY_promotion, promotionJsonObj)

        protocol.requestAsyncDefault { newsLogClickBannerResponse ->
            callback(newsLogClickBannerResponse)
        }
    }

    /**
     * Overload for callers with just a pid; no bucket number is sent.
     */
    fun newsLogClickAPI(pid: Int, callback: ((NewsLogClickBanner) -> Unit)) {
        val protocol = Protocol { NewsLogClickBanner() }
        val promotionJsonObj = JSONObject()
        try {
            putValue(promotionJsonObj, RequestKey.KEY_pid, pid)
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] newsLogClickAPI Exception: $e")
        }

        setBasePostBody(protocol)
        protocol.putParam(RequestKey.KEY_promotion, promotionJsonObj)

        protocol.requestAsyncDefault { newsLogClickBannerResponse ->
            callback(newsLogClickBannerResponse)
        }
    }

    /**
     * Reads one entry of init's webviews array. Missing strings become "" and a missing pid or
     * state becomes 0, because the opt getters never throw.
     */
    class WebViewInfo (private val jsonObj: JSONObject){
        var url: String = ""
        var typeWebView: String = ""
        var contentKey: String = ""
        var pid: Int
        var state: Int
        var style: String = ""
        var badge: Badge?
        var webBanner: WebBanner?
        var appearance: ViewAppearance?
        var bannerDetail: BannerDetail?

        init {
            url = jsonObj.optString("url")
            typeWebView = jsonObj.optString("type_webview")
            contentKey = jsonObj.optString("content_key")
            pid = jsonObj.optInt("pid")
            state = jsonObj.optInt("state")
            style = jsonObj.optString("style")

            // One local is reused for all four nested objects; each nested field is null when its
            // key is absent or not a JSON object.
            var badgeObj = jsonObj.optJSONObject("badge")
            badge = badgeObj?.let { Badge(it) }

            badgeObj = jsonObj.optJSONObject("appearance")
            appearance = badgeObj?.let { ViewAppearance(it) }

            badgeObj = jsonObj.optJSONObject("banner_detail")
            bannerDetail = badgeObj?.let { BannerDetail(it) }

            badgeObj = jsonObj.optJSONObject("web_banner")
            webBanner = badgeObj?.let { WebBanner(it) }
        }

        /**
         * Prints the JSON received, indented by 4, so later changes to the var fields are not
         * shown.
         */
        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    /**
     * Holds badge data; startDate and expire stay -1 when their values are missing.
     */
    class Badge (private val jsonObj: JSONObject) {
        var typeBadge: String = ""
        var startDate = -1
        var expire = -1

        init {
            // The get methods throw on a missing or wrongly typed key, and the catch skips every
            // later field; for example, without "startdate" expire stays -1 even if
            // "expire_second" is present.
            try {
                typeBadge = jsonObj.getString("type_badge")
                startDate = jsonObj.getInt("startdate")
                expire = jsonObj.getInt("expire_second")
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] Badge Exception: $e")
            }
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    /**
     * use is 0 when the key is missing or not a number.
     */
    class WebBanner (private val jsonObj: JSONObject) {
        var use = 0

        init {
            use = jsonObj.optInt("use")
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    /**
     * Colors start with the same defaults that optString falls back to, so a missing color key
     * gives the same value either way.
     */
    class ViewAppearance (private val jsonObj: JSONObject) {
        var type: String = ""
        var frameColor = "#ff9030"
        var navbarColor = "#ba9d81"
        var navbarButtonInactiveColor = "#f9f9f9"

        init {
            try {
                // getString throws if "type" is missing, which skips the color lines; since they
                // hold the defaults already, only type stays "".
                type = jsonObj.getString("type")
                frameColor = jsonObj.optString("frame_color", "#ff9030")
                navbarColor = jsonObj.optString("navbar_color", "#ba9d81")
                navbarButtonInactiveColor =
                    jsonObj.optString("navbar_button_inactive_color", "#f9f9f9")
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] ViewAppearance Exception: $e")
            }
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    /**
     * Keeps a compact copy of the JSON in rawdata and reads the link fields, which are required.
     */
    class BannerDetail (private val jsonObj: JSONObject) {
        var rawdata: String? = null
        var bucketNumber: Int = 0
        var imageUrl: String? = null
        var interworkUrl: String? = null
        var bannerLink: String? = null
        var typeLink: String? = null
        var eventPeriod: EventPeriod? = null

        /**
         * Period fields are filled only when visiable is exactly the lowercase "y"; otherwise they
         * stay null.
         */
        class EventPeriod (jsonObj: JSONObject) {
            var visiable = "n"
            var periodText: String? = null
            var message: String? = null
            var time: String? = null

            init {
                try {
                    visiable = jsonObj.optString("visiable", "n")
                    if ("y" == visiable) {
                        // With a null fallback, periodText is null when "text" is missing, while
                        // message and time fall back to "".
                        periodText = jsonObj.optString("text", null)
                        message = jsonObj.optString("message")
                        time = jsonObj.optString("time")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }

        init {
            // Stored before the try, so rawdata is set even when the required fields below are
            // missing.
            rawdata = jsonObj.toString()

            try {
                // bucketNumber is read with optInt first, so it keeps its value (0 when absent)
                // even if a later getString throws.
                bucketNumber = jsonObj.optInt("bucket_number")
                // Each getString throws when its key is missing, leaving it and every field after
                // it null, event period included; for example, no "image" leaves all four links
                // and eventPeriod null.
                imageUrl = jsonObj.getString("image")
                interworkUrl = jsonObj.getString("interwork_url")
                bannerLink = jsonObj.getString("link")
                typeLink = jsonObj.getString("type_link")

                val eventPeriodObj = jsonObj.optJSONObject("event_period")
                if (eventPeriodObj != null) {
                    eventPeriod = EventPeriod(eventPeriodObj)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    /**
     * Reads a menu entry with opt getters only, so missing numbers are 0, missing strings are "",
     * and icon or contents are null when their object is absent.
     */
    class Menu (private val jsonObject: JSONObject) {
        var id = 0
        var order = 0
        var title: String = ""
        var promotionType: String = ""
        var bannerType: String = ""
        var lastBannerUpdated = 0
        var icon: Icon? = null
        var contents: Contents? = null

        /**
         * Icon URLs default to "" when a key is missing.
         */
        class Icon (private val jsonObject: JSONObject) {
            var onLightDark: String = ""
            var offLight: String = ""
            var offDark: String = ""

            init {
                onLightDark = jsonObject.optString("on_light_dark")
                offLight = jsonObject.optString("off_light")
                offDark = jsonObject.optString("off_dark")
            }

            override fun toString(): String {
                return jsonObject.toString(4)
            }
        }

        /**
         * Content fields default to "" when missing.
         */
        class Contents (private val jsonObject: JSONObject) {
            var area: String = ""
            var link: String = ""
            var accept: String = ""

            init {
                area = jsonObject.optString("area")
                link = jsonObject.optString("link")
                accept = jsonObject.optString("accept")
            }

            override fun toString(): String {
                return jsonObject.toString(4)
            }
        }

        init {
            id = jsonObject.optInt("id")
            order = jsonObject.optInt("order")
            title = jsonObject.optString("title")
            promotionType = jsonObject.optString("promotion_type")
            bannerType = jsonObject.optString("banner_type")
            lastBannerUpdated = jsonObject.optInt("last_banner_updated")

            // One local is reused for both nested objects, and each is built only when its key
            // holds a JSON object.
            var iconObject = jsonObject.optJSONObject("icon")
            if (iconObject != null) {
                icon = Icon(iconObject)
            }
            iconObject = jsonObject.optJSONObject("contents")
            if (iconObject != null) {
                contents = Contents(iconObject)
            }
        }

        override fun toString(): String {
            return jsonObject.toString(4)
        }
    }

    /**
     * Holds a pid and the banner images parsed from its "images" array.
     */
    class BannerImageInfo (private val jsonObj: JSONObject) {
        var pid = 0
        var imageUrls: ArrayList<BannerImage>

        init {
            // Created before the try, so imageUrls is never null and is empty when "images" is
            // absent.
            imageUrls = ArrayList()

            try {
                pid = jsonObj.optInt("pid")
                val arr =
                    jsonObj.optJSONArray("images")
                arr?.apply {
                    var i = 0
                    val size = length()
                    if (size > 0) {
                        // The size check guards the do-while, which would otherwise read index 0
                        // of an empty array; getJSONObject throws on a non-object entry and ends
                        // the loop while keeping earlier items, so [obj, 5, obj] gives one image.
                        do {
                            val objjsonObject = getJSONObject(i++)
                            val bi = BannerImage(objjsonObject)
                            imageUrls.add(bi)
                        } while (i < size)
                    }
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        /**
         * A missing "url" makes getString throw, leaving url null while bucketNumber keeps what
         * optInt read.
         */
        class BannerImage (jsonObject: JSONObject) {
            var bucketNumber: Int = 0
            var url: String? = null

            init {
                try {
                    bucketNumber = jsonObject.optInt("bucket_number")
                    url = jsonObject.getString("url")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }

        /**
         * Prints the JSON received, indented by 4.
         */
        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }
}
