/*
 * Each API method formats its arguments once, logs them, forwards them unchanged to PromotionImpl
 * and then logs the return, including the returned value for the three methods that return one.
 * The enums give the string or key each option maps to, the data classes turn server JSON into
 * objects and back, and each listener interface receives one kind of result.
 */
package com.galvivo

import android.util.Base64
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.promotion.PromotionKeys
import org.json.JSONArray
import org.json.JSONObject

/**
 * Promotion API: promotion and news screens, exit and review popups, custom contents, offerwall,
 * invitation (UA) data and sharing, badge/banner/view info, and user engagement (processURI).
 * Every call logs itself and hands the work to PromotionImpl.
 */
object Promotion {

    /**
     * Every call below logs under this tag. It comes from the class name, so it reads "Promotion".
     */
    val TAG = Promotion::class.java.simpleName

    // region API

    /**
     * 프로모션 뷰(배너, 새소식, 공지)를 노출한다.
     */
    fun showPromotion(promotionViewType: PromotionViewType, isForced: Boolean, listener: PromotionViewListener?) {
        // Inside apply, this is the formatted string, so the log gets it while the forwarded call
        // takes the original arguments; the methods below use the same pattern.
        String.format("promotionViewType = %s, isForced = %s, listener = %s", promotionViewType, isForced, listener).apply {
            LoggerImpl.apiCalledLog(TAG, this)
            // null fills the menu slot that showNews passes its menu in.
            PromotionImpl.showPromotion(promotionViewType, isForced, null, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * 새소식 페이지를 노출한다. menu 는 처음 열릴 메뉴.
     */
    fun showNews(menu: String?, listener: PromotionViewListener?) {
        String.format("menu = %s, listener = %s", menu, listener).apply {
            LoggerImpl.apiCalledLog(TAG, this)
            // The news page always opens with isForced false, through the same showPromotion path.
            PromotionImpl.showPromotion(PromotionViewType.NEWS, false, menu, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * 커스텀 뷰/보드/스팟/다이렉트 컨텐츠를 노출한다.
     */
    fun showCustomContents(customType: PromotionCustomType, contentsKey: String?, listener: PromotionViewListener?) {
        // contentsKey may be null here and is forwarded as given.
        String.format("customType = %s, contentsKey = %s, listener = %s", customType, contentsKey, listener).apply {
            LoggerImpl.apiCalledLog(TAG, this)
            PromotionImpl.showCustomContents(customType, contentsKey, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    fun showOfferwall(listener: PromotionViewListener?) {
        String.format("listener = %s", listener).apply {
            LoggerImpl.apiCalledLog(TAG, this)
            PromotionImpl.showOfferwall(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * 종료 팝업(더 많은 게임)을 노출한다.
     */
    fun showExit(listener: PromotionViewListener?) {
        String.format("listener = %s", listener).apply {
            LoggerImpl.apiCalledLog(TAG, this)
            PromotionImpl.showExit(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * Takes no arguments, so both log entries are empty strings.
     */
    fun showNativeReview() {
        LoggerImpl.apiCalledLog(TAG, "")
        PromotionImpl.showNativeReview()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showUAShare(inviteMessage: String, inviteLink: String, listener: PromotionShareListener) {
        String.format("inviteMessage = %s, inviteLink = %s, listener = %s", inviteMessage, inviteLink, listener).apply {
            LoggerImpl.apiCalledLog(TAG, this)
            PromotionImpl.showUAShare(inviteMessage, inviteLink, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    fun getAppInvitationData(listener: AppInvitationDataListener?) {
        String.format("listener = %s", listener).apply {
            LoggerImpl.apiCalledLog(TAG, this)
            PromotionImpl.getAppInvitationData(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * contentsKey is non-null here, unlike in showCustomContents.
     */
    fun getViewInfo(customType: PromotionCustomType, contentsKey: String, listener: PromotionViewInfoListener?) {
        String.format("customType = %s, contentsKey = %s, listener = %s", customType, contentsKey, listener).apply {
            LoggerImpl.apiCalledLog(TAG, this)
            PromotionImpl.getViewInfo(customType, contentsKey, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    fun getBadgeInfo(listener: PromotionBadgeInfoListener?) {
        String.format("listener = %s", listener).apply {
            LoggerImpl.apiCalledLog(TAG, this)
            PromotionImpl.getBadgeInfo(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    fun getBannerInfo(campaignType: PromotionCampaignType, bannerType: PromotionBannerType, listener: PromotionBannerInfoListener?) {
        String.format("campaignType = %s, bannerType = %s, listener = %s", campaignType, bannerType, listener).apply {
            LoggerImpl.apiCalledLog(TAG, this)
            PromotionImpl.getBannerInfo(campaignType, bannerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * Same as getBannerInfo, but with the two types as plain strings, forwarded unchecked.
     */
    fun getBannerInfoString(campaignType: String, bannerType: String, listener: PromotionBannerInfoListener?) {
        String.format("campaignType = %s, bannerType = %s, listener = %s", campaignType, bannerType, listener).apply {
            LoggerImpl.apiCalledLog(TAG, this)
            PromotionImpl.getBannerInfoString(campaignType, bannerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    fun getOfferwallState(): OfferwallState {
        LoggerImpl.apiCalledLog(TAG, "")
        val state = PromotionImpl.getOfferwallState()
        // An enum's toString is its name, so the log reads ENABLED, DISABLED or UNKNOWN.
        LoggerImpl.apiReturnLog(TAG, state.toString())
        return state
    }

    /**
     * 인터워크 URI 를 처리한다. 처리할 수 있는 URI 이면 true.
     */
    fun processURI(uri: String): Boolean {
        LoggerImpl.apiCalledLog(TAG, "uri = $uri")
        val result = PromotionImpl.processURI(uri)
        LoggerImpl.apiReturnLog(TAG, result.toString())
        return result
    }

    fun setEngagementListener(listener: EngagementListener?) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        PromotionImpl.setEngagementListener(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun setEngagementReady(isReady: Boolean): ResultAPI {
        LoggerImpl.apiCalledLog(TAG, "isReady = $isReady")
        // The ResultAPI is returned as PromotionImpl produced it, after its toString is logged.
        val result = PromotionImpl.setEngagementReady(isReady)
        LoggerImpl.apiReturnLog(TAG, result.toString())
        return result
    }

    /**
     * additionalInfo is logged in full and forwarded as given.
     */
    fun setAdditionalInfo(additionalInfo: String) {
        LoggerImpl.apiCalledLog(TAG, "additionalInfo = $additionalInfo")
        PromotionImpl.setAdditionalInfo(additionalInfo)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 게임 언어나 서버가 바뀐 뒤 프로모션 데이터를 다시 받는다.
     */
    fun updatePromotionData() {
        LoggerImpl.apiCalledLog(TAG, "")
        PromotionImpl.updatePromotionData()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    // endregion

    // region enums

    enum class PromotionViewResultType {
        /**
         * The outcomes a PromotionViewListener receives in onPromotionView.
         */
        OPENED, CLOSED, START_PLAYBACK, FINISH_PLAYBACK, NEED_TO_EXIT, GOBACK
    }

    /**
     * value is the type_webview the promotion server takes and answers with.
     */
    enum class PromotionWebviewType(val value: String) {
        BANNER("banner"),
        BANNER_DETAIL("banner_detail"),
        NEWS("news"),
        NOTICE("notice"),
        OFFERWALL("offerwall"),
        CUSTOM_VIEW("custom_view"),
        CUSTOM_BOARD("custom_board"),
        SPOT("spot"),
        DIRECT("direct"),
        COMPANION("companion"),
        ALL("all")
    }

    /**
     * Picks which view showPromotion opens; showNews passes NEWS itself.
     */
    enum class PromotionViewType { BANNER, BANNERLEGACY, NEWS, NOTICE }

    /**
     * Selects the kind of custom content for showCustomContents and getViewInfo.
     */
    enum class PromotionCustomType { VIEW, BOARD, SPOT, DIRECT }

    /**
     * promotionKey is the stored-property key of the time its contents were last requested.
     */
    enum class PromotionBadgeTarget(val promotionKey: String) {
        NEWS(PromotionKeys.TIME_REQUESTED_NEWS),
        NOTICE(PromotionKeys.TIME_REQUESTED_NOTICE),
        CUSTOMVIEW(PromotionKeys.TIME_REQUESTED_CUSTOMVIEW),
        CUSTOMBOARD(PromotionKeys.TIME_REQUESTED_CUSTOMBOARD)
    }

    enum class OfferwallState { ENABLED, DISABLED, UNKNOWN }

    enum class EngagementEventType {
        EVENT_TYPE, EVENT, PROMOTION_VIEW, OFFERWALL_VIEW, COUPON, AUTH_LOGIN_VIEW, SOCIAL_INQUIRY_VIEW,
        SOCIAL_MYINQUIRY_VIEW, SOCIAL_PROFILE_VIEW, COMPANION, IAP_UPDATED, IAP_PURCHASE, IAP_PROMOTE
    }

    enum class EngagementEventState { BEGIN, START, END, FINISH }

    /**
     * value is the lower-case text of each type; EVENT gives "event".
     */
    enum class PromotionCampaignType(val value: String) {
        EVENT("event"), NOTICE("notice"), ALL("all")
    }

    enum class PromotionBannerType(val value: String) {
        GREAT("great"), SMALL("small"), ROLLING("rolling")
    }

    // endregion

    // region data

    /**
     * A page to open: its url and the body to post to it.
     */
    class PromotionViewInfo(val url: String, val postString: String) {
        /**
         * Two keys, url and postString; toString returns this JSON as text.
         */
        fun toJSON(): JSONObject = JSONObject().put("url", url).put("postString", postString)

        override fun toString(): String = toJSON().toString()
    }

    /**
     * One banner of the /api/banner answer, kept as received.
     */
    class PromotionBanner(private val jsonObject: JSONObject) {
        /**
         * Returns the same JSONObject the banner was built from, not a copy, so changes made
         * through it change the banner.
         */
        fun toJSON(): JSONObject = jsonObject

        override fun toString(): String = jsonObject.toString()
    }

    class PromotionBadge(val target: PromotionBadgeTarget, val contentsKey: String?, val badgeType: String) {
        /**
         * target is written by its constant name, such as "NEWS", and a null contentsKey as "".
         */
        fun toJSON(): JSONObject = JSONObject()
            .put("target", target.name)
            .put("contentsKey", contentsKey ?: "")
            .put("badgeType", badgeType)

        override fun toString(): String = toJSON().toString()
    }

    /**
     * The invitation (UA) data of the /ua/user answer's content.
     */
    class AppInvitationData() {
        var inviteCommonLink: String = ""
        var inviteHivemsgLink: String = ""
        var inviteFacebookLink: String = ""
        var qrcode: ByteArray? = null
        var inviteMessage: String = ""
        /**
         * Both lists start empty and are appended to only by the JSON constructor.
         */
        var eachCampaignList: ArrayList<AppInvitationCampaign> = ArrayList()
        var stageCampaignList: ArrayList<AppInvitationCampaignStage> = ArrayList()

        constructor(jsonString: String) : this() {
            // JSONObject throws on text that is not a JSON object, and nothing here catches it.
            val json = JSONObject(jsonString)
            // The fields may sit under "content" or at the top level:
            // {"content":{"invite_message":"hi"}} and {"invite_message":"hi"} give the same
            // inviteMessage.
            val content = json.optJSONObject("content") ?: json
            // optString gives "" for each missing link or message.
            inviteCommonLink = content.optString("invite_common_link")
            inviteHivemsgLink = content.optString("invite_hivemsg_link")
            inviteFacebookLink = content.optString("invite_facebook_link")
            inviteMessage = content.optString("invite_message")
            // An absent or empty qrcode leaves it null; otherwise it is decoded with
            // Base64.DEFAULT, which throws IllegalArgumentException on bad input.
            content.optString("qrcode").takeIf { it.isNotEmpty() }?.let { qrcode = Base64.decode(it, Base64.DEFAULT) }
            // Entries of either list that are not JSON objects are skipped.
            content.optJSONArray("each_campaign_list")?.forEachObject { eachCampaignList.add(AppInvitationCampaign(it)) }
            content.optJSONArray("stage_campaign_list")?.forEachObject { stageCampaignList.add(AppInvitationCampaignStage(it)) }
        }

        private fun JSONArray.forEachObject(action: (JSONObject) -> Unit) {
            // optJSONObject gives null for a non-object entry, so such an entry never reaches
            // action.
            for (i in 0 until length()) optJSONObject(i)?.let(action)
        }

        /**
         * The lists appear only as their sizes, and qrcode is left out.
         */
        override fun toString(): String =
            "AppInvitationData(inviteCommonLink=$inviteCommonLink, inviteHivemsgLink=$inviteHivemsgLink, " +
                "inviteFacebookLink=$inviteFacebookLink, inviteMessage=$inviteMessage, " +
                "eachCampaignList=${eachCampaignList.size}, stageCampaignList=${stageCampaignList.size})"
    }

    open class AppInvitationCampaign(protected val jsonObject: JSONObject) {
        /**
         * Returns the held JSONObject itself, as given at construction.
         */
        fun toJson(): JSONObject = jsonObject
    }

    /**
     * Adds nothing to AppInvitationCampaign; the type only marks entries from stage_campaign_list.
     */
    class AppInvitationCampaignStage(jsonObject: JSONObject) : AppInvitationCampaign(jsonObject)

    // endregion

    // region listeners

    interface PromotionViewListener {
        fun onPromotionView(result: ResultAPI, promotionEventType: PromotionViewResultType)

        /**
         * Empty default bodies, so implementers need to supply only onPromotionView.
         */
        fun onPlaybackStart(result: ResultAPI) {}

        fun onPlaybackFinish(result: ResultAPI) {}
    }

    interface PromotionViewInfoListener {
        fun onReceiveInfo(result: ResultAPI, promotionViewInfo: ArrayList<PromotionViewInfo>?)
    }

    interface PromotionBadgeInfoListener {
        fun onReceiveInfo(result: ResultAPI, badgeInfoList: ArrayList<PromotionBadge>?)
    }

    interface PromotionBannerInfoListener {
        fun onReceiveInfo(result: ResultAPI, bannerInfoList: ArrayList<PromotionBanner>?)
    }

    interface AppInvitationDataListener {
        fun onAppInvitationData(result: ResultAPI, invitationData: AppInvitationData?)
    }

    interface PromotionShareListener {
        fun onPromotionShare(result: ResultAPI)
    }

    interface EngagementListener {
        /**
         * engagementState is the only non-null argument; the result, the event type and param may
         * each be null.
         */
        fun onEngagement(result: ResultAPI?, engagementEventType: EngagementEventType?, engagementState: EngagementEventState, param: JSONObject?)
    }

    // endregion
}
