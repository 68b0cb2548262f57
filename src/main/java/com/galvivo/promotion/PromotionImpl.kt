/*
 * PromotionImpl is a process-wide singleton that shows promotion screens and runs a queue of
 * user-engagement events. URIs from processURI and processPromotionScheme become
 * UserEngagementEvent objects in userEngagementEvents. handleEvents drains that queue one event at
 * a time, and only while isLoggedIn and isReadyToProcess are both true. Events with host "hive" go
 * through InterworkApi to the auth, social, promotion, coupon or IAP handler. Each handler sends
 * START and END to engagementListener and calls handleEvents again when its work finishes, so the
 * next event waits for the previous one. The show* methods fetch data through PromotionNetwork,
 * reject duplicate displays using the mShowing* flags, and launch HiveUiActivity or
 * NewsV2Activity; persistent markers are stored in Property.INSTANCE.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.view.View
import com.prilerex.hiveprotocol.promotionv2.Init
import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.prilerex.hiveprotocol.promotionv2.Review
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.Promotion
import com.galvivo.Promotion.EngagementEventState
import com.galvivo.Promotion.EngagementEventType
import com.galvivo.Promotion.OfferwallState
import com.galvivo.Promotion.PromotionBadgeTarget
import com.galvivo.Promotion.PromotionCustomType
import com.galvivo.Promotion.PromotionViewListener
import com.galvivo.Promotion.PromotionViewResultType
import com.galvivo.Promotion.PromotionViewType
import com.galvivo.Promotion.PromotionWebviewType
import com.galvivo.Promotion.TAG
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.social.SocialHiveImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.Util
import com.galvivo.ui.promotion.PromotionView
import com.galvivo.ui.promotion.PromotionViewFullscreen
import com.galvivo.ui.promotion.news.BannerList
import com.galvivo.ui.promotion.news.Navigation
import com.galvivo.ui.promotion.news.NewsV2Activity
import com.galvivo.userengagement.UserEngagementCoupon
import com.galvivo.userengagement.UserEngagementEvent
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import java.net.URLDecoder
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import lib.util.putString
import lib.util.putValue
import lib.util.startActivity
import lib.util.startActivityForResult
import app.endpoint.EndpointResolver
import app.hive.RequestKey
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import unnamed.PromotionDialog
import unnamed.PromotionCloseListener

object PromotionImpl {

    /**
     * Guards showPromotion and showCustomContents: while it is true, both reply with
     * PromotionAlreadyShowing and CLOSED. This object only ever sets it to true, right before
     * launching a view.
     */
    internal var mShowing = false
    /**
     * Duplicate guard for showOfferwall. It is checked only after the network init succeeds, and
     * this object only ever sets it to true.
     */
    internal var mShowingOfferwall = false
    /**
     * Written only by setLoggedIn. It gates handleEvents, setEngagementReady,
     * setAcquisitionAchieved and the navigation refresh in updatePromotionData.
     */
    internal var isLoggedIn = false
    /**
     * Becomes true only through setEngagementReady(true), and only when the user is logged in and
     * a listener is registered. It is cleared by setEngagementReady(false), by logout, and by an
     * IAPPURCHASE event that has no marketpid. While it is false, processInterworkScheme drops
     * events and handleEvents leaves the queue untouched.
     */
    internal var isReadyToProcess = false
    /**
     * Duplicate guard for showExit, set just before the exit UI launches.
     */
    internal var mShowingExit = false
    /**
     * Duplicate guard for showReview. It is set only when the review response is complete enough
     * to show.
     */
    internal var mShowingReview = false
    /**
     * Receives every BEGIN, START, END and FINISH notification. All calls go through ?., so with
     * no listener the events are still dequeued but nothing is reported.
     */
    internal var engagementListener: Promotion.EngagementListener? = null
    internal var mPromotionDialogListener: PromotionDialog.PromotionDialogListener? = null
    internal var mPromotionDialogOfferwallListener: PromotionDialog.PromotionDialogListener? = null
    /**
     * The currently open promotion dialog that the native scheme handlers act on. Every access is
     * null-safe, so schemes arriving with no dialog open do nothing that depends on it.
     */
    internal var mPromotionDialog: PromotionDialog? = null
    /**
     * True between sending BEGIN and sending FINISH. This makes each run of queued events
     * bracketed by exactly one BEGIN and one FINISH, however many events it contains.
     */
    private var isRuningHandleEvent = false
    /**
     * Queue of parsed events. Normal events are appended, while interwork, httpsrwork and intent
     * events are inserted at index 0 so they run next. The head is always removed before it is
     * dispatched.
     */
    private val userEngagementEvents: ArrayList<UserEngagementEvent> = ArrayList()


    /**
     * Maps an interwork path to the handler group that processes it. SOCIALINQUIRY and
     * SOCIALINQUERY are both accepted and share one branch in handleSocial.
     */
    enum class InterworkApi(val value: String, val interworkTarget: InterworkTarget) {
        AUTHLOGIN("/authlogin", InterworkTarget.AUTH),

        SOCIALINQUIRY("/socialinquiry", InterworkTarget.SOCIAL),
        SOCIALINQUERY("/socialinquery", InterworkTarget.SOCIAL),
        SOCIALMYINQUIRY("/socialmyinquiry", InterworkTarget.SOCIAL),
        SOCIALPROFILE("/socialprofile", InterworkTarget.SOCIAL),

        // 프로모션
        PROMOTIONSHOW("/promotionshow", InterworkTarget.PROMOTION),
        OFFERWALLSHOW("/offerwallshow", InterworkTarget.PROMOTION),
        PROMOTIONOFFERWALL("/promotionofferwall", InterworkTarget.PROMOTION),
        PROMOTIONCOUPON("/promotioncoupon", InterworkTarget.USERENGAGEMENT),

        // IAP
        IAPUPDATED("/iapupdated", InterworkTarget.IAP),
        IAPPURCHASE("/iappurchase", InterworkTarget.IAP),
        IAPPROMOTE("/iappromote", InterworkTarget.IAP),

        PROMOTIONCOMPANION("/promotion/companion", InterworkTarget.PROMOTION),
        ;

        // A single HashMap<Any, InterworkApi> holds two kinds of key: path strings and
        // InterworkTarget values. values() runs in declaration order, so a target key ends up
        // holding the last API declared for it. For example, PROMOTION maps to PROMOTIONCOMPANION,
        // SOCIAL to SOCIALPROFILE and IAP to IAPPROMOTE; GAME has no entry.
        companion object {
            private val map = HashMap<Any, InterworkApi>()

            init {
                InterworkApi.values().forEach {
                    map[it.value] = it
                    map[it.interworkTarget] = it
                }
            }

            fun getInterworkApi(target: InterworkTarget): InterworkApi? = map[target]

            /**
             * First tries a normalised form: every "/" is removed and a single leading "/" is
             * added back. If that fails, it looks up the raw key. For example, "/iappurchase/"
             * normalises to "/iappurchase" and matches. "/promotion/companion" normalises to
             * "/promotioncompanion", which misses, so the raw-key fallback finds it. A key without
             * a leading slash, such as "iappurchase", returns null.
             */
            fun getInterworkApi(key: String): InterworkApi? {
                if (key.startsWith("/")) {
                    val apiPath = key.replace("/".toRegex(), "")
                    map["/$apiPath"]?.let {
                        return it
                    }
                }
                return map[key]
            }
        }
    }

    /**
     * Selects the handler in handleInterwork. GAME has no InterworkApi entry and falls to the else
     * branch there, which returns false.
     */
    enum class InterworkTarget(val value: String) {
        AUTH("/auth"),
        SOCIAL("/social"),
        PROMOTION("/promotion"),
        USERENGAGEMENT("/userengagement"),
        GAME("/game"),
        IAP("/iap"),
        ;
    }

    /**
     * Request code used when the video activity is started and checked again in onActivityResult.
     * Math.abs keeps it positive.
     */
    val YOUTUBE_VIDEO_PLAY_REQUEST = Math.abs(-1478991740)

    /**
     * Only warms the ImageLoader cache according to the given options. The loaded bitmap is
     * discarded and the listener merely logs. A null or empty URL is skipped without any request.
     */
    internal fun preDownloadBannerImage(url: String?, options: DisplayImageOptions) {
        if (!url.isNullOrEmpty()) {
            ImageLoader.getInstance().loadImage(url, options, object : SimpleImageLoadingListener() {
                override fun onLoadingComplete(
                    imageUri: String?,
                    view: View?,
                    loadedImage: Bitmap?
                ) {
                    LoggerImpl.d(
                        TAG,
                        "[Promotion::preDownloadBannerImage] onLoadingComplete imageUri : $imageUri"
                    )
                }
            });
        }
    }

    /**
     * Only menus whose contents have area "native" and accept "banner" cause a bannerList request.
     * Each request gets its own BannerListCallback bound to that menu, so responses can be matched
     * back to their menu. Menus with null contents are skipped.
     */
    internal fun requestBannerList(menuList: ArrayList<PromotionNetwork.Menu>) {
        if (menuList.isEmpty()) {
            LoggerImpl.d(TAG, "[requestBannerList] menuList is empty")
            return
        }
        for (menu in menuList) {
            val contents = menu.contents
            if (contents != null
                && contents.area == "native"
                && contents.accept == "banner"
            ) {
                LoggerImpl.d(TAG, "[requestBannerList] Request bannerList menu data: $menu")
                PromotionNetwork.bannerList(
                    menu.promotionType,
                    menu.bannerType, BannerListCallback(menu))
            }
        }
    }

    /**
     * Fire-and-forget request; NavigationCallback handles the result.
     */
    fun requestNavigation() = PromotionNetwork.navigation(NavigationCallback)

    /**
     * Caches images on disk only, not in memory. It preloads the gift-box icon plus the three icon
     * variants of every menu. Menus whose icon is null are skipped.
     */
    internal fun preLoadImageNavigation(navigation: Navigation) {
        val options = DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .build()
        Resource.loadImage(navigation.giftBoxIconUrl, options)
        for (menu in navigation.menuList) {
            menu.icon?.run {
                Resource.loadImage(offDark, options)
                Resource.loadImage(offLight, options)
                Resource.loadImage(onLightDark, options)
            }
        }
    }

    internal fun preLoadImageBannerList(bannerList: BannerList) {
        val options = DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .build()
        // Emptied before any load starts, so the list begins empty for this banner list. Each
        // BannerImageLoadingListener is bound to its own banner.
        NewsV2Activity.downloadBannerList.clear()
        for (banner in bannerList.bannerList) {
            ImageLoader.getInstance().loadImage(banner.image, options, BannerImageLoadingListener(banner))
        }
    }

    /**
     * Sends the cpi request only when isUpdatedDownloadInfo reports a version change. The callback
     * ignores the result, and saveDownloadInfoVersion records the version that this check compares
     * against.
     */
    fun requestDownloadInfo(authType: String) {
        if (isUpdatedDownloadInfo) {
            PromotionNetwork.cpi(authType) { _ -> }
        }
    }

    /**
     * True when no version has been stored, when the stored value differs from the current app
     * version code, or when reading the version code throws. For example, stored "41" against
     * current 42 compares "41" with "42" and returns true, while stored "42" returns false.
     */
    private val isUpdatedDownloadInfo: Boolean
        private get() {
            val lastVersionCode = Property.INSTANCE.getValue(PromotionKeys.DOWNLOAD_INFO_VERSION) ?: return true
            try {
                return lastVersionCode != Android.getAppVersionCode().toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return true
        }

    /**
     * writeProperties runs even when setValue threw, so previously pending values are still
     * flushed.
     */
    internal fun saveDownloadInfoVersion() {
        try {
            Property.INSTANCE.setValue(
                PromotionKeys.DOWNLOAD_INFO_VERSION,
                Android.getAppVersionCode().toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Property.INSTANCE.writeProperties()
    }

    /**
     * Reports the user's review choice; the response is ignored.
     */
    internal fun logReview(userSelected: String) =
        PromotionNetwork.reviewClick(userSelected) { _ -> }

    /**
     * Reports the user's choice on the exit screen; the response is ignored.
     */
    internal fun logExit(userSelected: String) =
        PromotionNetwork.moreGamesClick(userSelected) { _ -> }


    /**
     * action is "button" for a user cancel or "forced" for player errors. runtime is in whole
     * seconds, as computed in onActivityResult.
     */
    private fun logVideoClose(pid: Int, action: String, error_code: String, runtime: Int) =
        PromotionNetwork.videoClose(pid, action, error_code, runtime) { _ -> };

    private fun logVideoEnd(pid: Int) =
        PromotionNetwork.videoEnd(pid) { _ -> };

    /**
     * Read-through to PromotionNetwork. It is sent as the IAP purchase payload and parsed for the
     * "complete" gift pid list in showPromotion.
     */
    @JvmStatic
    val additionalInfo: String get() = PromotionNetwork.additionalInfo

    /**
     * Enabling checks conditions in a fixed order: already ready, then logged in, then listener
     * present; each failing check returns its own code. setAcquisitionAchieved runs before the
     * listener check, so the companion request may be sent even when the result is
     * UserEngagementListenerNotRegistered. The flag is set before handleEvents so already queued
     * events start draining at once. Disabling always succeeds and leaves the queue intact.
     */
    fun setEngagementReady(bEnabled: Boolean) : ResultAPI{
        if (bEnabled) {
            LoggerImpl.w(TAG, "Try to enable")
            if (isReadyToProcess) {
                LoggerImpl.w(TAG, "Already set enabled")
                return ResultAPI(ResultAPI.Code.UserEngagementAlreadySetReady, "Already set enabled")
            }
            if (isLoggedIn) {
                LoggerImpl.d(TAG, "Logged in OK.")
                setAcquisitionAchieved()
                if (engagementListener != null) {
                    LoggerImpl.d(TAG, "listener registered OK")
                    isReadyToProcess = true
                    handleEvents()
                    LoggerImpl.w(TAG, "set true")
                    return ResultAPI(ResultAPI.Code.Success, "set true")
                } else {
                    LoggerImpl.d(TAG, "listener NOT registered")
                    return ResultAPI(ResultAPI.Code.UserEngagementListenerNotRegistered, "listener NOT registered")
                }
            } else {
                LoggerImpl.w(TAG, "NOT logged in.")
                return ResultAPI(ResultAPI.Code.UserEngagementNotLogined, "NOT logged in")
            }

        } else {
            LoggerImpl.w(TAG, "Try to disable")
            isReadyToProcess = false
            LoggerImpl.w(TAG, "set false")
            return ResultAPI(ResultAPI.Code.Success, "set false")
        }
    }

    /**
     * On login, handleEvents gets a chance to drain events queued before login. On logout,
     * readiness is cleared, so processing must be enabled again after the next login.
     */
    fun setLoggedIn(bLoggedIn: Boolean) {
        isLoggedIn = bLoggedIn
        if (bLoggedIn) {
            // 'on' 이 되어 있고 처리할 게 있다면 먼저 처리하고 처리 대상을 애플리케이션에서 요청하면 정상 처리한다
            handleEvents()
            return
        }
        // 로그아웃 되었다면 ready 상태를 false 로
        setEngagementReady(false)
    }

    fun setEngagementListener(engagementListener: Promotion.EngagementListener?) {
        PromotionImpl.engagementListener = engagementListener
    }

    /**
     * Does nothing when logged out. The stored IS_COMPANION_SENDED value is compared with the key
     * constant itself. Any other value, or no value, lets the COMPANION init request go out to
     * AcquisitionAchievedCallback.
     */
    fun setAcquisitionAchieved() {
        LoggerImpl.getCallMethodName(2)
        if (!isLoggedIn) {
            return
        }
        val isCompanionSended = Property.INSTANCE.getValue(PromotionKeys.IS_COMPANION_SENDED)
        if (isCompanionSended != null && isCompanionSended == PromotionKeys.IS_COMPANION_SENDED) {
            LoggerImpl.i(TAG, "sendCompanion log exist : skip sending..")
            return
        }
        PromotionNetwork.init(
            null,
            PromotionWebviewType.COMPANION,
            true, callback = AcquisitionAchievedCallback)
    }

    fun getMPromotionDialogListener(): PromotionDialog.PromotionDialogListener? {
        return mPromotionDialogListener
    }

    fun setMPromotionDialogListener(mPromotionDialogListener: PromotionDialog.PromotionDialogListener?) {
        PromotionImpl.mPromotionDialogListener = mPromotionDialogListener
    }

    fun getMPromotionDialogOfferwallListener(): PromotionDialog.PromotionDialogListener? {
        return mPromotionDialogOfferwallListener
    }

    fun setMPromotionDialogOfferwallListener(mPromotionDialogOfferwallListener: PromotionDialog.PromotionDialogListener?) {
        PromotionImpl.mPromotionDialogOfferwallListener = mPromotionDialogOfferwallListener
    }

    /**
     * Reports START for a handler; jo carries the parsed event JSON, or an empty object when
     * parsing failed.
     */
    private fun onEngagementStart(engagementEventType: EngagementEventType?, jo: JSONObject?) {
        engagementListener?.onEngagement(
            ResultAPI(),
            engagementEventType,
            EngagementEventState.START,
            jo
        )
    }

    private fun onEngagementStart(engagementEventType: EngagementEventType?) {
        engagementListener?.onEngagement(
            ResultAPI(),
            engagementEventType,
            EngagementEventState.START,
            null
        )
    }

    /**
     * Internal so that listener classes outside this object can report END for the event they
     * complete.
     */
    internal fun onEngagementEnd(
        result: ResultAPI?,
        engagementEventType: EngagementEventType?,
        resultJsonObject: JSONObject?
    ) {
        engagementListener?.onEngagement(
            result,
            engagementEventType,
            EngagementEventState.END,
            resultJsonObject
        )
    }

    /**
     * Has three branches. When ready, logged in and with events queued, it sends BEGIN once per
     * run, pops the head and dispatches it. When ready and logged in but the queue is empty, it
     * sends FINISH if a run is open. Otherwise it sends FINISH only when logged in but no longer
     * ready. For example, two queued "game" events produce BEGIN, START/END, START/END and then
     * FINISH, all within one call chain.
     */
    internal fun handleEvents() {
        if (isReadyToProcess && isLoggedIn
            && userEngagementEvents.isNotEmpty()) {

            if (!isRuningHandleEvent) {
                engagementListener?.onEngagement(
                    ResultAPI(),
                    EngagementEventType.EVENT_TYPE,
                    EngagementEventState.BEGIN,
                    null
                )
                isRuningHandleEvent = true
            }

            LoggerImpl.w(TAG, "[UserEngagementImpl::handleEvents]")

            // The event is removed before dispatch, so a handler that declines or fails never sees
            // the same event again.
            val event = userEngagementEvents[0];
            userEngagementEvents.removeAt(0)
            LoggerImpl.w(TAG, "[UserEngagementImpl::handleEvents] Event : ${event.toJson()}")

            val host = event.host

            when (host) {
                "hive" -> {
                    var handled: Boolean
                    val api = event.path
                    val parameter = event.hashMapQuery
                    val eventString = event.toEventsString()
                    // handled is false when the path is null, when the API is unknown, or when the
                    // handler declines; the next event is then tried at once. When it is true, the
                    // queue advances only when the handler or its asynchronous callback calls
                    // handleEvents again.
                    handled = api?.let { handleInterwork(it, parameter, eventString ?: ""); } ?: false

                    if (!handled) {
                        // Each declined or "game" event recurses one level deeper, so a long run
                        // of them is processed on one growing call stack.
                        handleEvents()
                    }
                }
                "game" -> {
                    // Game events are passed to the app and not executed here. The path becomes
                    // the api field and the raw query becomes "param". START and END are sent back
                    // to back before the next event.
                    val path = event.path
                    val query = event.query
                    val obj = JSONObject()
                    obj.putValue(RequestKey.KEY_api, path)
                    obj.putString("param", query)
                    engagementListener?.onEngagement(
                        ResultAPI(),
                        EngagementEventType.EVENT,
                        EngagementEventState.START,
                        obj
                    )
                    engagementListener?.onEngagement(
                        ResultAPI(),
                        EngagementEventType.EVENT,
                        EngagementEventState.END,
                        obj
                    )
                    handleEvents()
                }
                else -> {
                    LoggerImpl.w(TAG, "[UserEngagementImpl::handleEvents] Unknown host..")
                    handleEvents()
                }
            }


        } else if (isReadyToProcess && isLoggedIn
            && userEngagementEvents.isEmpty()) {
            if (!isRuningHandleEvent) {
                return;
            }
            engagementListener?.onEngagement(
                ResultAPI(),
                EngagementEventType.EVENT_TYPE,
                EngagementEventState.FINISH,
                null
            )
            isRuningHandleEvent = false

        } else {
            // Returns when the user is logged out, or when still ready (which here means logged
            // out too). Only the logged-in but not-ready case, such as after IAPPURCHASE clears
            // readiness, closes an open run with FINISH.
            if (isReadyToProcess || !isLoggedIn) {
                return;
            }
            if (!isRuningHandleEvent) {
                return;
            }
            engagementListener?.onEngagement(
                ResultAPI(),
                EngagementEventType.EVENT_TYPE,
                EngagementEventState.FINISH,
                null
            )
            isRuningHandleEvent = false
        }

    }

    /**
     * An unknown path returns false, so handleEvents skips straight to the next event.
     */
    private fun handleInterwork(api: String, parameter: HashMap<String, String>, event: String) : Boolean {
        val interworkApi = InterworkApi.getInterworkApi(api) ?: return false
        return when (interworkApi.interworkTarget) {
            InterworkTarget.AUTH -> handleAuth(interworkApi, parameter, event)
            InterworkTarget.SOCIAL -> handleSocial(interworkApi, parameter, event)
            InterworkTarget.PROMOTION -> handlePromotion(interworkApi, parameter, event)
            InterworkTarget.USERENGAGEMENT -> handleUserEngagement(interworkApi, parameter, event)
            InterworkTarget.IAP -> handleIAP(interworkApi, parameter, event)
            else -> false
        }
    }

    /**
     * Returns true as soon as a valid event is queued; it is processed later by handleEvents,
     * posted to the main thread. If UserEngagementEvent construction throws or fails validation,
     * nothing is queued and the result is false.
     */
    fun processURI(uri: String): Boolean {
        LoggerImpl.apiCalledLog(TAG, uri)
        var ret = false
        try {
            val event = UserEngagementEvent(uri)
            LoggerImpl.w(TAG, event.toJson().toString())

            if (event.validationResult == UserEngagementEvent.ValidationResult.OK) {
                if (event.scheme == "interwork"
                    || event.scheme == "httpsrwork"
                    || event.scheme == "intent") {
                    // Inserted at the head so this event runs before events that were already
                    // waiting.
                    userEngagementEvents.add(0, event)
                } else {
                    userEngagementEvents.add(event)
                }

                Android.runOnMainThread {
                    handleEvents()
                }
                ret = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        LoggerImpl.apiReturnLog(TAG, ret.toString())
        return ret;
    }

    /**
     * jo stays an empty JSONObject when event is not valid JSON, so START still carries an object.
     * Each branch either returns true and arranges a later handleEvents call, or returns false so
     * the caller moves on at once.
     */
    private fun handlePromotion(api: InterworkApi, parameter: HashMap<String, String>, event: String) : Boolean {
        var jo = JSONObject()
        try {
            jo = JSONObject(event)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        var ret = false
        when (api) {
            InterworkApi.PROMOTIONOFFERWALL, InterworkApi.OFFERWALLSHOW-> {
                LoggerImpl.d(TAG, "[UserEngagementImpl::handlePromotion] OFFERWALLSHOW")

                // When the news screen is showing, it first tries to open the offerwall inside it.
                // If that fails, the news activity is finished and the standalone offerwall below
                // is used. On the in-news path no START or END is sent, and the queue advances
                // immediately.
                if (NewsV2Activity.isShow()) {
                    if (NewsV2Activity.instance?.showOfferwall() == true) {
                        ret = true
                    }
                    else {
                        NewsV2Activity.instance?.finish()
                    }
                    if (ret) {
                        LoggerImpl.d(TAG, "[UserEngagementImpl::handlePromotion] OFFERWALLSHOW - handle news showOfferwall")
                        handleEvents()
                        return ret
                    }
                }

                engagementListener?.onEngagement(
                    ResultAPI(),
                    EngagementEventType.OFFERWALL_VIEW,
                    EngagementEventState.START,
                    jo
                )


                // Stores the event's query so generatePromotionViewPostData can append it to the
                // next view request.
                UserEngagementEvent.setQueryParameters(parameter)

                showOfferwall(object : PromotionViewListener {
                    override fun onPromotionView(resultApi: ResultAPI, resultType: PromotionViewResultType) {
                        engagementListener?.onEngagement(
                            resultApi,
                            EngagementEventType.OFFERWALL_VIEW,
                            EngagementEventState.END,
                            null
                        )
                        handleEvents()
                    }
                })

                ret = true;
            }
            // The "type" query value is used as the custom-view content key. Any open promotion
            // dialog is asked to close first. Without "type" the branch falls through, ret stays
            // false, and the caller skips to the next event.
            InterworkApi.PROMOTIONSHOW -> {
                LoggerImpl.d(TAG, "[UserEngagementImpl::handlePromotion] PROMOTIONSHOW")
                val type = parameter["type"]
                if (type != null) {
                    mPromotionDialogListener?.needDialogClosed(ResultAPI())
                    onEngagementStart(EngagementEventType.PROMOTION_VIEW, jo)
                    UserEngagementEvent.setQueryParameters(parameter)

                    showCustomContents(PromotionCustomType.VIEW, type, object : PromotionViewListener {
                        override fun onPromotionView(resultApi: ResultAPI, resultView: PromotionViewResultType) {
                            // END is posted to the main thread, while handleEvents runs directly
                            // inside this callback.
                            Android.runOnMainThread {
                                onEngagementEnd(resultApi, EngagementEventType.PROMOTION_VIEW, null)
                            }
                            handleEvents()
                        }
                    })
                    ret = true;
                    return ret;
                }
            }
            // Missing or blank cid and tid become empty strings. START is sent here, and the queue
            // resumes only when CompanionInitCallback runs, because the branch returns true.
            InterworkApi.PROMOTIONCOMPANION -> {
                val cid = parameter["cid"]
                val tid = parameter["tid"]
                val jsonParam = JSONObject()
                jsonParam.putString("cid", if (cid.isNullOrBlank()) "" else cid)
                jsonParam.putString("tid", if (tid.isNullOrBlank()) "" else tid)

                onEngagementStart(EngagementEventType.COMPANION, jo)

                val type = PromotionWebviewType.COMPANION
                PromotionNetwork.init(
                    null,
                    type,
                    true, callback = CompanionInitCallback)
                ret = true
            }

            else -> {
                LoggerImpl.d(TAG, "[UserEngagementImpl::handlePromotion] default")
            }
        }

        return ret
    }



    /**
     * Shows the error UI for an invalid interwork URL. The orientation is fixed to sensor portrait
     * or sensor landscape, matching the recent activity's current orientation.
     */
    private fun showEngagementErrorDialog() {
        val data = Intent()
        data.putExtra(
            "hive_ui_activity_orientation",
            if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        )
        HiveUiActivity.launch(
            HiveActivity.recentActivity, data,
            EngagementErrorLifecycle())
    }


    /**
     * AUTHLOGIN is served only for accounts whose vidType is "v1", and only when the user is
     * logged out or has a blank uid. Everything else returns false, so the queue moves on without
     * START or END.
     */
    private fun handleAuth(api: InterworkApi, parameter: HashMap<String, String>, event: String) : Boolean {
        val account = AuthV4Impl.accountV4
        var jo = JSONObject()
        try {
            jo = JSONObject(event)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        when (api) {
            InterworkApi.AUTHLOGIN -> {
                LoggerImpl.d(TAG, "[UserEngagementImpl::handleAuth] AUTHLOGIN")

                if (account.vidType == "v1") {
                    if (isLoggedIn && account.uid != null && !account.uid.isNullOrBlank()) {
                        LoggerImpl.d(TAG, "[UserEngagementImpl::handleAuth] AUTHLOGIN : Only guest user is acceptable.")
                        return false
                    }

                    onEngagementStart(EngagementEventType.AUTH_LOGIN_VIEW, jo)
                    UserEngagementEvent.setQueryParameters(parameter)

                    // The callback ignores everything except the result, reports END and then
                    // resumes the queue.
                    Auth.login(Auth.LoginType.ACCOUNT) { authResult, _, _, _ ->
                        onEngagementEnd(
                            authResult,
                            EngagementEventType.AUTH_LOGIN_VIEW,
                            null
                        )
                        handleEvents()
                    }
                    return true
                } else if (account.vidType == "v4") {
                    LoggerImpl.d(TAG, "[UserEngagementImpl::handleAuth] AUTHLOGIN : Not Supprot On AuthV4")
                } else {
                    LoggerImpl.d(TAG, "[UserEngagementImpl::handleAuth] AUTHLOGIN : vidType type is unknown : ${account.vidType}")
                }
            }
            else -> {
                LoggerImpl.d(TAG, "[UserEngagementImpl::handleAuth] default")
            }
        }

        return false
    }

    /**
     * Unlike the other handlers, it clears stored query parameters first, so a declined social
     * event never leaves stale parameters for the next view request.
     */
    private fun handleSocial(api: InterworkApi, parameter: HashMap<String, String>, event: String) : Boolean {
        val account = AuthV4Impl.accountV4
        UserEngagementEvent.clearQueryParameters()

        var jo = JSONObject()
        try {
            jo = JSONObject(event)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        when (api) {
            InterworkApi.SOCIALINQUIRY, InterworkApi.SOCIALINQUERY -> {
                LoggerImpl.d(TAG, "[UserEngagementImpl::handleSocial] SOCIALINQUERY")

                // For inquiry, a v1 account needs a non-blank vid and no login check is made. A v4
                // account goes straight to AuthV4Impl.showInquiry. Any other vidType returns
                // false.
                if (account.vidType == "v1") {
                    val vid: String? = if (account.vid.isNullOrBlank()) null else account.vid

                    vid?.let {

                        onEngagementStart(EngagementEventType.SOCIAL_INQUIRY_VIEW, jo)
                        UserEngagementEvent.setQueryParameters(parameter)

                        SocialHiveImpl.showHiveDialog(SocialHive.HiveDialogType.INQUIRY, it, null, SocialInquiryDialogListener())

                        return true
                    }
                } else if (account.vidType == "v4") {
                    onEngagementStart(EngagementEventType.SOCIAL_INQUIRY_VIEW, jo)
                    UserEngagementEvent.setQueryParameters(parameter)

                    // The AuthInquiryListener is expected to report END and resume the queue,
                    // because this branch returns true without calling handleEvents.
                    AuthV4Impl.showInquiry(AuthInquiryListener())

                    return true
                }
                return false
            }
            InterworkApi.SOCIALMYINQUIRY -> {
                LoggerImpl.i(TAG, "[UserEngagementImpl::handleSocial] SOCIALMYINQUIRY")

                // My-inquiry requires being logged in and having a non-blank vid. The v1 path uses
                // the SocialHive dialog, while the v4 path uses AuthV4Impl.showMyInquiry.
                if (isLoggedIn && account.vid != null &&
                    account.vid?.isNotBlank()!!) {

                    if (account.vidType == "v1") {
                        onEngagementStart(EngagementEventType.SOCIAL_MYINQUIRY_VIEW, jo)
                        UserEngagementEvent.setQueryParameters(parameter)

                        account.vid?.let { vid ->
                            LoggerImpl.i(TAG,"[UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : Call SocialHive.showHiveDialog(SocialDialogType.MYINQUIRY)")
                            SocialHiveImpl.showHiveDialog(SocialHive.HiveDialogType.MYINQUIRY, vid, null, SocialMyInquiryDialogListener())
                        }

                        return true
                    } else if (account.vidType == "v4") {
                        onEngagementStart(EngagementEventType.SOCIAL_MYINQUIRY_VIEW, jo)
                        UserEngagementEvent.setQueryParameters(parameter)
                        LoggerImpl.i(TAG,"[UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : Call AuthV4.showMyInquiry()")
                        AuthV4Impl.showMyInquiry(AuthMyInquiryListener())

                        return true
                    } else {
                        LoggerImpl.d(TAG,"[UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : vidType type is unknown : ${account.vidType}")
                        return false
                    }
                }

                LoggerImpl.d(TAG,"[UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : User is not logged in.")
                return false
            }
            InterworkApi.SOCIALPROFILE -> {
                LoggerImpl.i(TAG,"[UserEngagementImpl::handleSocial] SOCIALPROFILE")

                // Same login and vid precondition as my-inquiry. On the v4 path the vid is parsed
                // to Long for showProfile, and runCatching logs a parse or call failure.
                if (isLoggedIn && account.vid != null &&
                    account.vid?.isNotBlank() == true) {

                    if (account.vidType == "v1") {
                        onEngagementStart(EngagementEventType.SOCIAL_PROFILE_VIEW, jo)
                        UserEngagementEvent.setQueryParameters(parameter)

                        account.vid?.let { vid ->
                            LoggerImpl.i(TAG,"[UserEngagementImpl::handleSocial] SOCIALPROFILE : Call SocialHive.showHiveDialog(SocialDialogType.USER)")
                            SocialHiveImpl.showHiveDialog(SocialHive.HiveDialogType.USER, vid, null, SocialProfileDialogListener())
                        }

                        return true
                    } else if (account.vidType == "v4") {
                        onEngagementStart(EngagementEventType.SOCIAL_PROFILE_VIEW, jo)
                        UserEngagementEvent.setQueryParameters(parameter)

                        account.vid?.let { vid ->
                            LoggerImpl.i(TAG, "[UserEngagementImpl::handleSocial] SOCIALPROFILE : Call AuthV4.showProfile()")
                            runCatching {
                                AuthV4Impl.showProfile(vid.toLong(), AuthProfileListener())
                            }.onFailure { throwable ->
                                LoggerImpl.d(TAG,"[UserEngagementImpl::handleSocial] SOCIALPROFILE : Failed call AuthV4.showProfile() \n ${throwable.message}")
                            }
                        }

                        return true
                    } else {
                        LoggerImpl.d(TAG,"[UserEngagementImpl::handleSocial] SOCIALPROFILE : vidType type is unknown : ${account.vidType}")
                        return false
                    }
                }

                LoggerImpl.d(TAG,"[UserEngagementImpl::handleSocial] SOCIALPROFILE : User is not logged in.")
                return false
            }
            else -> {
                LoggerImpl.d(Auth.TAG, "[Auth::handleSocial] default")
            }
        }

        return false
    }

    /**
     * Only PROMOTIONCOUPON is handled. Any other API returns false and the queue moves on.
     */
    private fun handleUserEngagement(api: InterworkApi, parameter: HashMap<String, String>, event: String) : Boolean {
        var jo = JSONObject()
        try {
            jo = JSONObject(event)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        when (api) {
            InterworkApi.PROMOTIONCOUPON -> {
                LoggerImpl.d(TAG, "[UserEngagementImpl::handleUserEngagement] PROMOTIONCOUPON")

                val couponId = parameter["couponid"]
                // START is sent before the couponid check, so a missing couponid still gets a
                // matching END carrying UserEngagementEmptyCouponId. The branch then returns
                // false, and handleEvents continues with the next event.
                onEngagementStart(EngagementEventType.COUPON, jo)
                if (couponId != null) {
                    UserEngagementEvent.setQueryParameters(parameter)
                    // CouponListener is left to report END and resume the queue.
                    consumeCoupon(couponId, CouponListener())
                    return true
                }
                onEngagementEnd(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.UserEngagementEmptyCouponId,
                        "couponid is null"
                    ),
                    EngagementEventType.COUPON,
                    null
                )
                return false
            }
            else -> {
                LoggerImpl.d(TAG, "[UserEngagementImpl::handleUserEngagement] default")
            }
        }

        return false
    }

    /**
     * Every branch here either calls handleEvents itself or does so from its callback, and returns
     * true so the caller does not advance the queue a second time.
     */
    private fun handleIAP(api: InterworkApi, parameter: HashMap<String, String>, event: String) : Boolean {
        var jo = JSONObject()
        try {
            jo = JSONObject(event)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        when (api) {
            InterworkApi.IAPUPDATED -> {
                val type = EngagementEventType.IAP_UPDATED

                // IAPUPDATED only notifies the app. START and END are sent at once, and the END is
                // skipped when no listener is registered.
                onEngagementStart(type)
                if (engagementListener != null) {
                    onEngagementEnd(ResultAPI(), type, null)
                }

                handleEvents()

                return true
            }
            InterworkApi.IAPPURCHASE -> {
                val pid = parameter["marketpid"]

                // The current additionalInfo string is sent as the purchase payload.
                val payload = additionalInfo

                val type = EngagementEventType.IAP_PURCHASE
                onEngagementStart(type, jo)

                if (pid != null) {
                    IAPV4.purchase(pid, payload) { resultApi, iapV4Receipt ->
                        try {
                            val jo = JSONObject()
                            // If the receipt is null, org.json's put with a null value leaves no
                            // "iapV4Receipt" key in the object.
                            jo.put("iapV4Receipt", iapV4Receipt?.toString())
                            onEngagementEnd(
                                resultApi,
                                type,
                                jo
                            )

                        } catch (ex: JSONException) {
                            ex.printStackTrace()
                        }

                        handleEvents()
                    }
                    return true
                } else {
                    val jo = JSONObject()
                    try {
                        // Putting null removes the key in org.json, so the END payload here is an
                        // empty object.
                        jo.put("iapV4Receipt", null)
                        onEngagementEnd(
                            ResultAPI(
                                ResultAPI.INVALID_PARAM,
                                ResultAPI.Code.UserEngagementEmptyMarketPid,
                                "marketpid is null"
                            ),
                            type,
                            jo
                        )
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                    }
                }

                // After a missing marketpid, readiness is turned off. The following handleEvents
                // therefore sends FINISH and stops the run, and processing resumes only after
                // setEngagementReady(true).
                isReadyToProcess = false

                handleEvents()

                return true
            }
            InterworkApi.IAPPROMOTE -> {
                val pid = parameter["marketpid"]

                val type = EngagementEventType.IAP_PROMOTE
                onEngagementStart(type, jo)
                val resultApi: ResultAPI
                if (pid != null) {
                    // The pid is handed to IAPV4 for a later promoted purchase. END carries
                    // success, or UserEngagementEmptyMarketPid when the pid is absent.
                    IAPV4.setPromotePurchaseMarketPid(pid)
                    resultApi = ResultAPI()
                } else {
                    resultApi = ResultAPI(ResultAPI.Code.UserEngagementEmptyMarketPid, "marketpid is null")
                }
                onEngagementEnd(resultApi, type, null)

                handleEvents()

                return true
            }
            else -> {
            }
        }

        return false

    }

    /**
     * Returns whether the scheme was consumed. A null scheme returns false. "hivepromotion" and
     * "c2smercury" URLs go to the news handler when NewsV2Activity is showing and to the dialog
     * handler otherwise. "interwork" and "intent" always return true even if the event is later
     * dropped.
     */
    fun processPromotionScheme(scheme: Scheme) : Boolean {
        LoggerImpl.dL(TAG, "[schemeEvent] url : $scheme")
        LoggerImpl.dR(TAG, "[schemeEvent]")

        when (scheme.scheme ?: return false) {
            "hivepromotion", "c2smercury" -> {
                return if (NewsV2Activity.isShow()) {
                    handleNewsNativeScheme(scheme)
                } else {
                    handlePromotionViewNativeScheme(scheme)
                }
            }

            "interwork","intent" -> {
                processInterworkScheme(scheme)
                return true
            }

            else -> {}
        }
        return false
    }
    /**
     * Validates the URL before changing any UI. An invalid event shows the error dialog, while a
     * parse exception is only logged. When not ready, the event is dropped. The open promotion
     * dialog is emptied and closed, and the news activity is finished unless the API is an
     * offerwall, which can be shown inside news.
     */
    private fun processInterworkScheme(scheme: Scheme) {
        LoggerImpl.i(TAG, "Call processInterworkScheme()")

        try {
            val event = UserEngagementEvent(scheme.url)
            LoggerImpl.d(TAG, "UserEngagementEvent \n ${event.toJson()}")
            if (event.validationResult != UserEngagementEvent.ValidationResult.OK) {
                LoggerImpl.d(TAG, "UserEngagementEvent is not valid")
                showEngagementErrorDialog()
                return
            }
        } catch (e: Exception) {
            LoggerImpl.d(TAG, "UserEngagementEvent is not valid \n error: ${e.message}" )
            return
        }

        // This readiness check runs after validation, so an invalid URL shows the error dialog
        // even when engagement processing is off.
        if (!isReadyToProcess) {
            LoggerImpl.d(TAG,"UserEngagement is not ready")
            return
        }

        mPromotionDialog?.let {
            it.webViewWrapperContainer.removeAllViews()
            it.mListener.needDialogClosed(ResultAPI())
        }
        // A null path or an unknown API takes the run branch below and also finishes the news
        // activity.
        val api = scheme.path?.run{ InterworkApi.getInterworkApi(this) }
        api?.let {
            when (it) {
                InterworkApi.OFFERWALLSHOW, InterworkApi.PROMOTIONOFFERWALL -> {
                }
                else -> {
                    NewsV2Activity.instance?.finish()
                }
            }
        } ?: run {
            NewsV2Activity.instance?.finish()
        }

        // The event is queued 500 ms after the closing calls above have been issued. processURI
        // parses the URL again and inserts it at the head of the queue, because its scheme is
        // interwork or intent.
        Handler(Looper.getMainLooper()).postDelayed({
            processURI(scheme.url)
        }, 500);

    }

    /**
     * Only "windowopen" is consumed, by opening a new web view inside NewsV2Activity. Every other
     * host returns false.
     */
    private fun handleNewsNativeScheme(scheme: Scheme) : Boolean {
        LoggerImpl.i(TAG, "Call handleNewsNativeScheme()")
        var resourceFile = false
        when (scheme.host) {
            "windowopen" -> {
                // make new webView
                val newsV2Activity = NewsV2Activity.instance
                newsV2Activity?.addView(scheme)
                resourceFile = true
            }
        }
        return resourceFile
    }

    /**
     * Returns true when the host was consumed, even when required parameters are missing and
     * nothing happens. Unknown hosts return false. A missing URL query becomes an empty string and
     * is passed on to the video activity.
     */
    private fun handlePromotionViewNativeScheme(scheme: Scheme) : Boolean {
        LoggerImpl.i(TAG, "Call handlePromotionViewNativeScheme()")

        val uri = Uri.parse(scheme.url)
        var query = uri.query
        if (query == null) {
            query = ""
        }

        var resourceFile = false
        when(scheme.host) {
            "offauto" -> {
                val type = scheme.parameter["type_webview"]
                val pid = scheme.parameter["pid"]
                val nPid = pid?.toInt()
                // A missing type_webview or pid still counts as consumed, so the URL is not
                // handled anywhere else.
                if (type.isNullOrBlank() || nPid == null) return true

                LoggerImpl.i(TAG, "shouldOverrideUrlLoading : host is [offauto]. query is $type & $nPid")

                try {
                    // Records the auto-off for this type and pid, then tears the dialog down. If
                    // offAuto throws, the dialog stays open and the result stays false.
                    PromotionDialog.offAuto(type, nPid)

                    mPromotionDialog?.finalDestroy("")
                    resourceFile = true
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            "showOfferwall" -> {
                // The dialog is destroyed before the offerwall request starts. The listener here
                // only logs, because no caller waits for this result.
                mPromotionDialog?.finalDestroy("")
                showOfferwall(object : PromotionViewListener {
                    override fun onPromotionView(resultApi: ResultAPI, promotionViewResultType: PromotionViewResultType) {
                        Android.runOnMainThread {
                            if (promotionViewResultType == PromotionViewResultType.OPENED) {
                                //promotion open success
                                LoggerImpl.d(TAG, "onPromotionView() success")
                            } else if (promotionViewResultType == PromotionViewResultType.CLOSED) {
                                LoggerImpl.d(TAG, "onPromotionView() fail")
                            } else {
                                LoggerImpl.d(TAG, "unexpected error")
                            }
                        }
                    }
                })
                resourceFile = true
            }

            "goback" -> {
                // Only this host passes its own name to finalDestroy; the others pass an empty
                // string.
                mPromotionDialog?.finalDestroy(scheme.host ?: "")
                resourceFile = true
            }

            "close" -> {
                mPromotionDialog?.finalDestroy("")
                resourceFile = true
            }

            "fullscreen" -> {
                // Replace the dialog's content with a fullscreen view
                val url = scheme.parameter["url"]
                if (url != null) {
                    mPromotionDialog?.apply {
                        webViewWrapperContainer.removeAllViews()

                        // The new view reuses the dialog's activity and close listener, and keeps
                        // the dialog's scheme handler so links inside it are still routed.
                        val newWebView: PromotionView = PromotionViewFullscreen(activity, url, false)
                        newWebView.setOnButtonClickedListener(PromotionCloseListener(this))
                        mSchemeEventFunc?.let { newWebView.schemeEventFunc = it }
                        newWebView.show()

                        webViewWrapperContainer.addView(newWebView)
                    }
                }
                resourceFile = true;
            }

            "gobrowser" -> {
                // Opens the URL with ACTION_VIEW from the dialog's activity. With close=1 the
                // dialog is also destroyed. A missing url is consumed without any action.
                val url = scheme.parameter["url"]
                if (url != null) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setData(Uri.parse(url))

                    mPromotionDialog?.activity?.let{
                        startActivity(it, intent)
                    }

                    val close = scheme.parameter["close"]
                    if (close == "1") {
                        mPromotionDialog?.finalDestroy("")
                    }
                }
                resourceFile = true;
            }

            "windowopen" -> {
                val parameter = scheme.parameter
                val type = parameter["type"] ?: ""

                // Only type "external" opens anything, and it starts from
                // HiveActivity.recentActivity rather than the dialog. The url is percent-decoded
                // as UTF-8 first, and only when it is non-blank.
                if (type == "external") {
                    var url = parameter["url"] ?: ""

                    if (!url.isBlank()) {
                        url = URLDecoder.decode(url, "UTF-8")
                    }
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setData(Uri.parse(url))
                    startActivity(HiveActivity.recentActivity, intent)
                }

                resourceFile = true;
            }

            "videoplay" -> {
                var intent: Intent;
                var videoId: String?
                var pid: String?
                val showAfter: String?
                val hideAfter: String?

                var autoplay: String?
                var loop: String?
                var enableUserInteraction: String?

                var developerId : String?

                if ("/youtube" == scheme.path) {
                    // The "/youtube" path reads everything from the raw URI query. pid falls back
                    // to "0". The video id comes from video_id, or else from the first "playlist"
                    // value.
                    intent = Intent(mPromotionDialog?.activity, PromotionWebVideoActivity::class.java);

                    pid = uri.getQueryParameter("pid")
                    if (pid.isNullOrBlank()) {
                        pid = "0"
                    }

                    showAfter = uri.getQueryParameter("show_time")
                    hideAfter = uri.getQueryParameter("remain_time")

                    autoplay = uri.getQueryParameter("autoplay")
                    enableUserInteraction = uri.getQueryParameter("enable_user_interaction")

                    loop = uri.getQueryParameter("loop")

                    videoId = uri.getQueryParameter("video_id")

                    if (videoId.isNullOrBlank()) {
                        val playlist = uri.getQueryParameters("playlist")
                        if (playlist != null && playlist.size > 0) {
                            videoId = playlist.get(0)
                        } else {
                            videoId = uri.getQueryParameter("playlist")
                        }
                    }

                    developerId = null;

                } else {
                    // All four parameters are required on this path. If any is missing, the scheme
                    // is consumed without starting playback.
                    pid = scheme.parameter["pid"]

                    showAfter = scheme.parameter["time_to_show_close_btn"]
                    hideAfter = scheme.parameter["time_to_remain_close_btn"]

                    val url = scheme.parameter["url"]

                    if (pid == null ||
                        showAfter == null ||
                        hideAfter == null ||
                        url == null) {
                        return true
                    }

                    val videoUri = Uri.parse(url)

                    videoId = videoUri.path
                    // developerId is set only on this path; the "/youtube" path passes null.
                    developerId = String(Base64.decode("QUl6YVN5Q1BxVjBvdGlkYXoyNHEwNEcwMlpyZmh6ZHNDTzFWZW00\n".toByteArray(), Base64.DEFAULT))

                    intent = Intent(mPromotionDialog?.activity, PromotionVideoActivity::class.java);

                    // Extract the video id from a YouTube watch URL or a youtu.be short link
                    val isValidYTUrl = "https" == videoUri.scheme && ("youtube.com" == videoUri.host || "www.youtube.com" == videoUri.host)
                    var isSpecial = false
                    if (isValidYTUrl && "/watch" == videoUri.path) {
                        val queryParam = videoUri.queryParameterNames
                        for (item in queryParam) {
                            if ("v" == item) {
                                isSpecial = true
                                videoId = videoUri.getQueryParameter("v")
                                break
                            }
                        }
                    } else if ("https" == videoUri.scheme && "youtu.be" == videoUri.host) {
                        if (videoId?.startsWith("/") == true) {
                            videoId = videoId.substring(1)
                        }
                        isSpecial = true
                    }
                    if (!isSpecial) {
                        videoId = null
                    }

                    // These extras exist only for the web player, so they are sent as null here.
                    autoplay = null
                    loop = null
                    enableUserInteraction = null
                    query = null
                }


                intent.putExtra("pid", pid)

                if (pid == null) {
                    return true
                }
                intent.putExtra("videoId", videoId);

                intent.putExtra("showAfter", showAfter)
                intent.putExtra("hideAfter", hideAfter)

                intent.putExtra("developerId", developerId)

                // Passes the dialog window's current system UI visibility flags, or 0 when no
                // dialog activity is available.
                intent.putExtra(
                    "uiFlags",
                    mPromotionDialog?.activity?.window?.decorView?.systemUiVisibility ?: 0
                );

                intent.putExtra("queryParameter", query)
                intent.putExtra("autoplay", autoplay)
                intent.putExtra("loop", loop)
                intent.putExtra("enableUserInteraction", enableUserInteraction)

                // Playback starts, and onPlaybackStart is reported, only when a dialog with an
                // activity exists. The pid and start time below are stored either way.
                mPromotionDialog?.activity?.let{
                    startActivityForResult(it, intent, YOUTUBE_VIDEO_PLAY_REQUEST)
                }

                mPromotionDialog?.let{
                    it.mListener.onPlaybackStart(
                        ResultAPI(
                            ResultAPI.SUCCESS,
                            ResultAPI.Code.PromotionStartPlayback,
                            ResultAPI.Code.PromotionStartPlayback.name
                        )
                    )
                }

                // Persisted so that onActivityResult can compute how many seconds the video ran
                // and which pid to report.
                Property.INSTANCE.setValue(PromotionKeys.VIDEO_PROMOTION_PID, pid)
                Property.INSTANCE.setValue(PromotionKeys.VIDEO_PROMOTION_START_AT, "" + System.currentTimeMillis())
                Property.INSTANCE.writeProperties()
                resourceFile = true
            }

        }

        return resourceFile
    }

    /**
     * Empty hook; it does nothing.
     */
    fun onResume(activity: Activity) {

    }

    /**
     * The run time is computed for every call, whatever the request code. A missing start time
     * defaults to now, giving 0, and a negative difference is clamped to 0. For example, a start
     * at 1,000,000 ms and now at 1,045,500 ms gives 45 seconds. Results for other request codes
     * are otherwise ignored.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.d(
            TAG,
            "onActivityResult :: requestCode :  $requestCode, resultCode : $resultCode"
        );

        val pid = Property.INSTANCE.getValue(PromotionKeys.VIDEO_PROMOTION_PID)
        val runTime = ((System.currentTimeMillis() - Property.INSTANCE.getValue(
            PromotionKeys.VIDEO_PROMOTION_START_AT,
            "" + System.currentTimeMillis()
        ).toLong()) / 1000).toInt().let { if (it >= 0) it else 0 }

        if (resultCode == Activity.RESULT_OK && requestCode == YOUTUBE_VIDEO_PLAY_REQUEST) {

            val result = data?.getIntExtra("result", PromotionVideoActivity.UNDEFINED_RESULT) ?: PromotionVideoActivity.UNDEFINED_RESULT
            val errorMessage = data?.getStringExtra("errorMessage") ?: ""
            // A missing pid extra defaults to "0" before parsing.
            val pid = data?.getStringExtra("pid") ?: "0"
            val intPid = Integer.parseInt(pid)


            val retVal: ResultAPI
            // The result extra decides the outcome. FINISHED gives success and an end log.
            // CANCELED gives success with PromotionCancelPlayback and a "button" close.
            // UNABLE_TO_PLAY gives PromotionYTPlayerError with a "forced" close carrying the error
            // message. Anything else is a "forced" close with "undefined".
            if (result == PromotionVideoActivity.VIDEO_PLAY_FINISHED) {
                retVal = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.PromotionFinishPlayback, "")
                logVideoEnd(intPid);
            } else if (result == PromotionVideoActivity.VIDEO_PLAY_CANCELED){
                retVal = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.PromotionCancelPlayback, "")
                logVideoClose(intPid, "button", "", runTime);
            } else if (result == PromotionVideoActivity.UNABLE_TO_PLAY){
                retVal = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.PromotionYTPlayerError, "unable to play")
                logVideoClose(intPid, "forced", errorMessage, runTime);
            } else {
                retVal = ResultAPI(ResultAPI.Code.PromotionYTPlayerError, "unknown error")
                logVideoClose(intPid, "forced", "undefined", runTime);
            }

            mPromotionDialog?.let{
                it.mListener.onPlaybackFinish(retVal)
            }

        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == YOUTUBE_VIDEO_PLAY_REQUEST) {
            val retVal: ResultAPI = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.PromotionYTPlayerError, "unknown error")
            val pid = data?.getStringExtra("pid")

            // On RESULT_CANCELED, the close is logged only when the returned pid is non-blank and
            // a pid is still stored. onPlaybackFinish is reported either way.
            if (!pid.isNullOrBlank()) {
                val intPid = Integer.parseInt(pid)
                if (!Property.INSTANCE.getValue(PromotionKeys.VIDEO_PROMOTION_PID).isNullOrBlank()) {
                    logVideoClose(intPid, "forced", "unknown", runTime);
                }
            }

            mPromotionDialog?.let{
                it.mListener.onPlaybackFinish(retVal)
            }
        }
    }

    /**
     * The network request is made before the duplicate check, so each call costs a request even if
     * the exit UI is already open. callFunc is captured at call time so the callback logs name the
     * original caller.
     */
    @JvmStatic
    fun showExit(listener: PromotionViewListener?) {
        val callFunc = LoggerImpl.getCallMethodName(2)
        PromotionNetwork.moreGames { moreGames: MoreGames ->
            if (moreGames.response.response.isFailure) {
                LoggerImpl.w(TAG, "[Promotion::showExit] request failed")
                val resultApi = ResultAPI(ResultAPI.NETWORK,
                    ResultAPI.Code.PromotionNetworkError, "" + moreGames)
                LoggerImpl.apiCallbackLog(TAG, callFunc, resultApi.toString())
                listener?.onPromotionView(
                    resultApi,
                    PromotionViewResultType.CLOSED)
            } else {
                LoggerImpl.i(TAG, "[Promotion::showExit] success")
                if (mShowingExit) {
                    val resultApi = ResultAPI(ResultAPI.IN_PROGRESS,
                        ResultAPI.Code.PromotionAlreadyShowing,
                        "Duplicated Call of : $callFunc")
                    listener?.onPromotionView(resultApi, PromotionViewResultType.CLOSED)
                    return@moreGames
                }
                mShowingExit = true
                val data = Intent()
                data.putExtra(
                    "hive_ui_activity_orientation",
                    if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                )
                HiveUiActivity.launch(HiveActivity.recentActivity, data, PromotionExitLifecycle(moreGames, callFunc, listener))
            }
        }
    }

    /**
     * Requires either AuthImpl initialization or AuthV4Impl setup. A transport failure yields
     * PromotionNetworkError, and a server-side failure yields PromotionServerResponseError with
     * the server message; both report CLOSED.
     */
    @JvmStatic
    fun showOfferwall(listener: PromotionViewListener?) {
        val callFunc = LoggerImpl.getCallMethodName(2)
        if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup) {
            listener?.onPromotionView(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.PromotionNotInitialized, ""),
                PromotionViewResultType.CLOSED
            )
            return
        }
        PromotionNetwork.init(
            null,
            PromotionWebviewType.OFFERWALL,
            true
        ) { initData: Init, _: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo> ->
            if (initData.response.response.isFailure) {
                LoggerImpl.w(TAG, "[Promotion::showOfferwall] request failed")
                LoggerImpl.apiCallbackLog(TAG, callFunc, initData.response.response.result.toString())
                listener?.onPromotionView(
                    ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError),
                    PromotionViewResultType.CLOSED
                )
            } else {
                if (!initData.response.isSuccess) {
                    LoggerImpl.w(TAG, "[Promotion::showOfferwall] response failed")
                    val resultApi = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.PromotionServerResponseError,
                        initData.response.resultMsg
                    )
                    LoggerImpl.apiCallbackLog(TAG, callFunc, resultApi.toString())
                    listener?.onPromotionView(resultApi, PromotionViewResultType.CLOSED)
                    return@init
                }
                LoggerImpl.i(TAG, "[Promotion::showOfferwall] success")
                if (mShowingOfferwall) {
                    val resultApi = ResultAPI(ResultAPI.IN_PROGRESS,
                        ResultAPI.Code.PromotionAlreadyShowing,
                        "Duplicated Call of : $callFunc")
                    listener?.onPromotionView(resultApi, PromotionViewResultType.CLOSED)
                    return@init
                }
                mShowingOfferwall = true
                // The first web view's state is persisted, and getOfferwallState later maps it to
                // DISABLED, ENABLED or UNKNOWN.
                Property.INSTANCE.setValue(PromotionKeys.OFFERWALL_STATE, webViewInfoList[0].state.toString())
                Property.INSTANCE.writeProperties()
                val data = Intent()
                // The offerwall launches with a transparent background and free sensor rotation,
                // unlike the other screens, which lock to the current orientation.
                data.putExtra("hive_ui_clear_background", true)
                data.putExtra("hive_ui_activity_orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                HiveUiActivity.launch(HiveActivity.recentActivity, data, OfferwallLifecycle(webViewInfoList, callFunc, listener))
            }
        }
    }

    /**
     * Same initialization and two-level failure checks as showOfferwall. The review UI opens only
     * when state is 1 and url, title and msg are all non-blank.
     */
    @JvmStatic
    fun showReview(listener: PromotionViewListener?) {
        val callFunc = LoggerImpl.getCallMethodName(2)
        if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup) {
            listener?.onPromotionView(
                ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.PromotionNotInitialized, ""),
                PromotionViewResultType.CLOSED
            )
            return
        }
        PromotionNetwork.review { review: Review ->
            if (review.response.response.isFailure) {
                LoggerImpl.w(TAG, "[showReview] request failed")
                LoggerImpl.apiCallbackLog(TAG, callFunc, review.response.response.result.toString())
                listener?.onPromotionView(
                    ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError),
                    PromotionViewResultType.CLOSED
                )
            } else {
                LoggerImpl.i(TAG, "[showReview] request success")
                if (!review.response.isSuccess) {
                    LoggerImpl.w(TAG, "[showReview] response error")
                    val resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.PromotionServerResponseError, review.response.resultMsg)
                    LoggerImpl.apiCallbackLog(TAG, callFunc, resultApi.toString())
                    listener?.onPromotionView(
                        resultApi,
                        PromotionViewResultType.CLOSED
                    )
                    return@review
                }
                if (review.response.state == 1 && !review.response.url.isNullOrBlank() && !review.response.title.isNullOrBlank() && !review.response.msg.isNullOrBlank()) {
                    if (mShowingReview) {
                        val resultApi = ResultAPI(ResultAPI.IN_PROGRESS,
                            ResultAPI.Code.PromotionAlreadyShowing,
                            "Duplicated Call of : $callFunc")
                        listener?.onPromotionView(
                            resultApi,
                            PromotionViewResultType.CLOSED
                        )
                        return@review
                    }
                    mShowingReview = true
                    val data = Intent()
                    data.putExtra(
                        "hive_ui_activity_orientation",
                        if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    )
                    HiveUiActivity.launch(HiveActivity.recentActivity, data, ReviewActivityLifecycle(review, callFunc, listener))
                } else if (review.response.state == 1) {
                    LoggerImpl.w(TAG, "[showReview] response data error")
                    val resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.PromotionInvalidResponseData, review.toString())
                    LoggerImpl.apiCallbackLog(TAG, callFunc, resultApi.toString())
                    listener?.onPromotionView(
                        resultApi,
                        PromotionViewResultType.CLOSED
                    )
                } else {
                    // Any other state means there is nothing to show. It reports Success with
                    // CLOSED, not an error.
                    LoggerImpl.w(TAG, "[showReview] response state is not 1(true)")
                    val resultApi = ResultAPI(ResultAPI.Code.Success, review.toString())
                    LoggerImpl.apiCallbackLog(TAG, callFunc, resultApi.toString())
                    listener?.onPromotionView(
                        resultApi,
                        PromotionViewResultType.CLOSED
                    )
                }
            }
        }
    }

    /**
     * Uses the Google Play in-app review flow when Play services are available; otherwise it falls
     * back to the server-driven showReview. The outcome of launchReviewFlow is not observed. An
     * exception while creating the manager is only logged and gets no fallback.
     */
    fun showNativeReview() {
        LoggerImpl.apiCalledLog(TAG, "")
        val activity = HiveActivity
        if (Android.isGooglePlayServicesAvailable(activity.recentActivity, false)) {
            try {
                val reviewManager: ReviewManager = ReviewManagerFactory.create(activity.recentActivity)
                reviewManager.requestReviewFlow().addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // We got the ReviewInfo object
                        val reviewInfo = task.result
                        reviewManager.launchReviewFlow(activity.recentActivity, reviewInfo)
                    } else {
                        LoggerImpl.w(TAG, "[showNativeReview] fail : ${task.exception}")
                        showReview(object : PromotionViewListener {
                            override fun onPromotionView(
                                resultApi: ResultAPI,
                                resultType: PromotionViewResultType
                            ) {
                                LoggerImpl.d(
                                    TAG,
                                    "[showNativeReview] onPromotionView :$resultApi,  $resultType"
                                )
                            }
                        })
                    }
                }
            } catch (e: Exception) {
                LoggerImpl.w("[showNativeReview] exception: $e")
            }
        } else {
            showReview(object : PromotionViewListener {
                override fun onPromotionView(
                    resultApi: ResultAPI,
                    resultType: PromotionViewResultType
                ) {
                    LoggerImpl.d(
                        TAG,
                        "[showNativeReview] onPromotionView :$resultApi,  $resultType"
                    )
                }
            })
        }
    }

    /**
     * Launches the share UI directly, with no initialization or duplicate checks. The orientation
     * is locked to the recent activity's current orientation.
     */
    fun showUAShare(inviteMessage: String, inviteLink: String, listener: Promotion.PromotionShareListener) {
        val data = Intent()
        data.putExtra(
            "hive_ui_activity_orientation",
            if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        )
        HiveUiActivity.launch(
            HiveActivity.recentActivity, data,
            PromotionUAShareLifecycle(inviteMessage, inviteLink, listener))
    }

    /**
     * A null listener returns silently before any check. Otherwise the usual initialization check
     * applies, and GetAppInvitationDataCallback receives the uaUser result.
     */
    fun getAppInvitationData(listener: Promotion.AppInvitationDataListener?) {
        val callFunc = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.w(TAG, "getAppInvitationData listener is null")
            return
        }
        if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup) {
            listener.onAppInvitationData(
                ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.PromotionNotInitialized,
                    ""
                ), null
            )
            return
        }
        PromotionNetwork.uaUser(GetAppInvitationDataCallback(callFunc, listener))
    }

    /**
     * Maps the public view type to the web view type. BANNERLEGACY maps to BANNER and BANNER maps
     * to BANNER_DETAIL. NEWS and NOTICE record a badge contents request before fetching. isForced
     * goes both to the request and to the callback.
     */
    fun getViewInfoForMercuryModule(
        promotionViewType: PromotionViewType, isForced: Boolean,
        listener: Promotion.PromotionViewInfoListener
    ) {
        if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup) {
            listener.onReceiveInfo(
                ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.PromotionNotInitialized,
                    ""
                ), null
            )
            return
        }
        val type: PromotionWebviewType
        type =
            when (promotionViewType) {
                PromotionViewType.BANNERLEGACY ->
                    PromotionWebviewType.BANNER
                PromotionViewType.BANNER ->
                    PromotionWebviewType.BANNER_DETAIL
                PromotionViewType.NEWS -> {
                    PromotionBadgeManager.memorizeContentsRequest(
                        PromotionBadgeTarget.NEWS,
                        null
                    )
                    PromotionWebviewType.NEWS
                }
                PromotionViewType.NOTICE -> {
                    PromotionBadgeManager.memorizeContentsRequest(
                        PromotionBadgeTarget.NOTICE,
                        null
                    )
                    PromotionWebviewType.NOTICE
                }
            }
        PromotionNetwork.init(null, type, isForced, callback = GetViewInfoForMercuryModuleCallback(listener, isForced))
    }

    /**
     * Same mapping as showCustomContents, but it always requests with forced true and records no
     * badge request.
     */
    fun getViewInfo(
        promotionCustomType: PromotionCustomType,
        content_key: String,
        listener: Promotion.PromotionViewInfoListener?
    ) {
        val callFunc = LoggerImpl.getCallMethodName(2)
        if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup) {
            listener?.onReceiveInfo(
                ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.PromotionNotInitialized,
                    ""
                ), null
            )
            return
        }
        val type: PromotionWebviewType
        type =
            when (promotionCustomType) {
                PromotionCustomType.VIEW ->
                    PromotionWebviewType.CUSTOM_VIEW
                PromotionCustomType.BOARD ->
                    PromotionWebviewType.CUSTOM_BOARD
                PromotionCustomType.SPOT ->
                    PromotionWebviewType.SPOT
                PromotionCustomType.DIRECT ->
                    PromotionWebviewType.DIRECT
            }

        PromotionNetwork.init(
            content_key, type, true, callback = GetViewInfoCallback(callFunc, listener))
    }

    /**
     * Issues two independent init requests, offerwall and banner detail, each with its own
     * callback. Neither depends on the other's result.
     */
    fun initialize() {
        LoggerImpl.getCallMethodName(2)
        PromotionNetwork.init(
            null, PromotionWebviewType.OFFERWALL, true, callback = InitializeOfferwallCallback)
        PromotionNetwork.init(
            null, PromotionWebviewType.BANNER_DETAIL, true, callback = InitializeBannerCallback)
    }

    /**
     * Requests the ALL web view type so the callback can build badge info for every target at
     * once.
     */
    fun getBadgeInfo(listener: Promotion.PromotionBadgeInfoListener?) {
        val callFunc = LoggerImpl.getCallMethodName(2)
        if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup) {
            listener?.onReceiveInfo(
                ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.PromotionNotInitialized,
                    ""
                ), null
            )
            return
        }
        PromotionNetwork.init(
            null,
            PromotionWebviewType.ALL, true, callback = GetBadgeInfoCallback(callFunc, listener))
    }

    fun getBannerInfo(
        campaignType: Promotion.PromotionCampaignType,
        bannerType: Promotion.PromotionBannerType,
        listener: Promotion.PromotionBannerInfoListener?
    ) {
        // Passes the enums' string values on; getBannerInfoString accepts raw strings for the same
        // request.
        getBannerInfoString(campaignType.value, bannerType.value, listener)
    }

    fun getBannerInfoString(
        campaignType: String,
        bannerType: String,
        listener: Promotion.PromotionBannerInfoListener?
    ) {
        val callFunc = LoggerImpl.getCallMethodName(2)
        if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup) {
            listener?.onReceiveInfo(
                ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.PromotionNotInitialized,
                    ""
                ), null
            )
            return
        }
        PromotionNetwork.banner(campaignType, bannerType, GetBannerInfoCallback(callFunc, listener))
    }

    /**
     * Reads the value stored by showOfferwall: "0" is DISABLED, "1" is ENABLED, and a missing or
     * other value is UNKNOWN.
     */
    fun getOfferwallState(): OfferwallState {
        return when (Property.INSTANCE.getValue(PromotionKeys.OFFERWALL_STATE) ?: "") {
            "0" -> OfferwallState.DISABLED
            "1" -> OfferwallState.ENABLED
            else -> OfferwallState.UNKNOWN
        }
    }

    /**
     * Builds the key "offauto" plus "news" or "notice". Banner types use the bare key "offauto". A
     * missing value gives "".
     */
    fun getForceTime(type: PromotionViewType): String {
        var str = ""
        when (type) {
            PromotionViewType.NEWS -> str = "news"
            PromotionViewType.NOTICE -> str = "notice"
            else -> str = ""
        }

        val value = Property.INSTANCE.getValue("offauto$str", "")
        LoggerImpl.i(TAG, "getForceTime value: $value")
        return value
    }

    fun saveForceTime(key: String) {
        var str = key
        // Concatenates year, zero-based Calendar.MONTH and day of month without padding or
        // separators. showPromotion builds today's value the same way and compares the two
        // strings. The key argument is used verbatim, while getForceTime derives its key from the
        // view type.
        val saveValue =
            "" + Calendar.getInstance()[Calendar.YEAR] + Calendar.getInstance()[Calendar.MONTH] + Calendar.getInstance()[Calendar.DATE]
        Property.INSTANCE.setValue("offauto$str", saveValue)
        LoggerImpl.i(TAG, "saveForceTime key: offauto$str, value: $saveValue")

        Property.INSTANCE.writeProperties()
    }

    fun consumeCoupon(couponCode: String, listener: UserEngagementCoupon.CouponListener) {
        UserEngagementCoupon(couponCode, listener).consume()
    }

    /**
     * Converts each network WebViewInfo to the UI type through its JSON text, so the UI type sees
     * exactly what toString serialises.
     */
    fun convertWebViewInfoList(arrayList: ArrayList<PromotionNetwork.WebViewInfo>): ArrayList<PromotionView.WebViewInfo> {
        val list = ArrayList<PromotionView.WebViewInfo>()
        for (info in arrayList) {
            val jo = JSONObject(info.toString())
            list.add(PromotionView.WebViewInfo(jo))
        }
        return list
    }

    /**
     * Any isForced other than exactly "on" or "off" becomes "off", so "ON" is sent as "off". The
     * promotion block is added to the base post data, and stored query parameters are appended
     * after it. If appending returns null, only fresh base data without the promotion block is
     * sent.
     */
    fun generatePromotionViewPostData(webViewInfo: PromotionView.WebViewInfo, isForced: String): String {
        val newObj: JSONObject = with(PromotionNetwork) { JSONObject().putPromotionBasePostData() }
        try {
            val jo = JSONObject()
            jo.put("content_key", webViewInfo.contentKey)
            jo.put("pid", webViewInfo.pid)
            jo.put("type_webview", webViewInfo.typeWebView)
            jo.put(
                "forced",
                if (isForced == "on" || isForced == "off") isForced else "off"
            )
            newObj.putValue(RequestKey.KEY_promotion, jo)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val jo = UserEngagementEvent.appendQueryParameters(newObj);
        return jo?.toString() ?: with(PromotionNetwork) { JSONObject().putPromotionBasePostData() }.toString()
    }

    /**
     * Checks initialization first. A null or blank content_key then returns without calling the
     * listener. VIEW and BOARD record a badge contents request; SPOT and DIRECT do not.
     */
    @JvmStatic
    fun showCustomContents(
        promotionCustomType: PromotionCustomType,
        content_key: String?, listener: PromotionViewListener?
    ) {
        val callFunc = LoggerImpl.getCallMethodName(2)
        if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup) {
            listener?.onPromotionView(
                ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.PromotionNotInitialized,
                    ""
                ),
                PromotionViewResultType.CLOSED
            )
            return
        }
        if (content_key == null || content_key.isBlank()) {
            LoggerImpl.w(TAG, "[Promotion::showCustomContents] request failed : content_key is empty")
            return
        }
        val type: PromotionWebviewType?
        type =
            when (promotionCustomType) {
                PromotionCustomType.VIEW -> {
                    PromotionBadgeManager.memorizeContentsRequest(
                        PromotionBadgeTarget.CUSTOMVIEW,
                        content_key
                    )
                    PromotionWebviewType.CUSTOM_VIEW
                }
                PromotionCustomType.BOARD -> {
                    PromotionBadgeManager.memorizeContentsRequest(
                        PromotionBadgeTarget.CUSTOMBOARD,
                        content_key
                    )
                    PromotionWebviewType.CUSTOM_BOARD
                }
                PromotionCustomType.SPOT -> PromotionWebviewType.SPOT
                PromotionCustomType.DIRECT -> PromotionWebviewType.DIRECT
            }

        // DIRECT skips the network entirely, so its duplicate check happens before anything else.
        // Other types check for duplicates only after a successful init response.
        if (promotionCustomType == PromotionCustomType.DIRECT) {
            if (mShowing) {
                val resultApi = ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.PromotionAlreadyShowing,
                    "API Call Duplicated : $callFunc"
                )
                listener?.onPromotionView(
                    resultApi,
                    PromotionViewResultType.CLOSED
                )
                return
            }
            val typeWebView = "direct"
            // content_key is inserted unescaped into the JSON text. A single fullscreen
            // WebViewInfo pointing at the resolved news direct path is built from it.
            val directJsonString =
                """{url:"${EndpointResolver.PromotionHosts.newsDirectPath}", type_webview:"$typeWebView", content_key:"$content_key", style:"fullscreen"}"""
            val jo = JSONObject(directJsonString)
            val webViewInfoList = ArrayList<PromotionNetwork.WebViewInfo>()
            webViewInfoList.add(PromotionNetwork.WebViewInfo(jo))

            mShowing = true
            val data = Intent()
            data.putExtra("hive_ui_clear_background", true)
            data.putExtra(
                "hive_ui_activity_orientation",
                if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            )

            HiveUiActivity.launch(HiveActivity.recentActivity, data, CustomContentsLifecycle(webViewInfoList, callFunc, listener)
            )
        } else {
            PromotionNetwork.init(
                content_key,
                type,
                true
            ) { initData: Init,
                      statusCode: Int,
                      webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo> ->

                if (initData.response.response.isFailure) {
                    LoggerImpl.w(TAG, "[Promotion::showCustomContents] request failed")

                    LoggerImpl.apiCallbackLog(TAG, callFunc, initData.response.response.result.toString())
                    listener?.onPromotionView(
                        ResultAPI(
                            ResultAPI.NETWORK,
                            ResultAPI.Code.PromotionNetworkError
                        ),
                        PromotionViewResultType.CLOSED
                    )
                } else if (!initData.response.isSuccess) {
                    LoggerImpl.w(TAG, "[Promotion::showCustomContents] response failed")

                    val resultApi =
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.PromotionServerResponseError,
                            initData.response.resultMsg
                        )
                    LoggerImpl.apiCallbackLog(TAG, callFunc, resultApi.toString())
                    listener?.onPromotionView(
                        resultApi,
                        PromotionViewResultType.CLOSED
                    )
                } else {
                    LoggerImpl.i(TAG, "[Promotion::showCustomContents] success")

                    if (mShowing) {
                        val resultApi =ResultAPI(ResultAPI.IN_PROGRESS,
                            ResultAPI.Code.PromotionAlreadyShowing,
                            "API Call Duplicated : $callFunc")
                        listener?.onPromotionView(resultApi, PromotionViewResultType.CLOSED)
                        return@init
                    }

                    mShowing = true
                    val data = Intent()

                    // Fullscreen and classic appearances get a transparent background; other
                    // appearances keep the default background.
                    if (webViewInfoList[0]?.appearance?.type == "fullscreen") {
                        data.putExtra("hive_ui_clear_background", true)
                    } else if (TextUtils.equals("classic", webViewInfoList[0]?.appearance?.type)) {
                        data.putExtra("hive_ui_clear_background", true)
                    }

                    data.putExtra(
                        "hive_ui_activity_orientation",
                        if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    )

                    HiveUiActivity.launch(HiveActivity.recentActivity, data, CustomContentsLifecycle(webViewInfoList, callFunc, listener)
                    )
                }
            }
        }

    }

    /**
     * Checks initialization first. Banner types always launch with pForced false, although
     * isForced is still sent in the init request. NEWS and NOTICE use NewsV2Activity with local
     * checks and no init request; banner types fetch through PromotionNetwork.init and launch
     * HiveUiActivity.
     */
    @JvmStatic
    fun showPromotion(
        promotionViewType: PromotionViewType,
        isForced: Boolean,
        menu: String?,
        listener: PromotionViewListener?
    ) {
        val callFunc = LoggerImpl.getCallMethodName(2)

        if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup) {
            listener?.onPromotionView(
                ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.PromotionNotInitialized,
                    ""
                ),
                PromotionViewResultType.CLOSED
            )
            return
        }

        val pForced: Boolean
        val type: PromotionWebviewType
        pForced =
            when (promotionViewType) {
                PromotionViewType.BANNERLEGACY -> {
                    type = PromotionWebviewType.BANNER
                    false
                }
                PromotionViewType.BANNER -> {
                    type = PromotionWebviewType.BANNER_DETAIL
                    false
                }
                PromotionViewType.NEWS -> {
                    type = PromotionWebviewType.NEWS
                    PromotionBadgeManager.memorizeContentsRequest(PromotionBadgeTarget.NEWS, null)
                    isForced
                }
                PromotionViewType.NOTICE -> {
                    type = PromotionWebviewType.NOTICE
                    PromotionBadgeManager.memorizeContentsRequest(PromotionBadgeTarget.NOTICE, null)
                    isForced
                }
            }
        if (promotionViewType == PromotionViewType.NEWS
            || promotionViewType == PromotionViewType.NOTICE
        ) {
            // The news screen needs navigation data already loaded. Without it, the result is
            // NETWORK with PromotionInvalidResponseData; with an empty menu list, it is CANCELED
            // with PromotionShowDialogFail.
            if (NewsV2Activity.navigation == null) {
                LoggerImpl.i(TAG, "Navigation data is not set")

                listener?.onPromotionView(
                    ResultAPI(
                        ResultAPI.NETWORK,
                        ResultAPI.Code.PromotionInvalidResponseData
                    ),
                    PromotionViewResultType.CLOSED
                )

                return
            }
            if (NewsV2Activity.navigation?.menuList?.size == 0) {
                LoggerImpl.i(TAG, "Navigation's menu list is empty")

                listener?.onPromotionView(
                    ResultAPI(
                        ResultAPI.CANCELED,
                        ResultAPI.Code.PromotionShowDialogFail
                    ),
                    PromotionViewResultType.CLOSED
                )
                return
            }
            var value = ""
            value += Calendar.getInstance()[Calendar.YEAR]
            value += Calendar.getInstance()[Calendar.MONTH]
            value += Calendar.getInstance()[Calendar.DATE]

            // If today's value matches the saved mark and the call is not forced, it reports
            // CLOSED with success and opens nothing.
            if (!isForced && value == getForceTime(promotionViewType)) {
                LoggerImpl.i(TAG, "News ui is closed. because force button is checked")

                listener?.onPromotionView(ResultAPI(), PromotionViewResultType.CLOSED)
                return
            }

            // These static hooks are set before launch, so the activity reads this call's post
            // data, force-time handlers, click handlers and scheme routing.
            NewsV2Activity.basePostData = with(PromotionNetwork) { JSONObject().putPromotionBasePostData() }
            NewsV2Activity.forceListener = object : NewsV2Activity.ForceListener {
                override fun getSavedForceTime(key: String): String {
                    return getForceTime(promotionViewType)
                }

                override fun onClickedForceButton(key: String) {
                    saveForceTime(key)
                }
            }
            var showPromotionListener: PromotionViewListener? = listener
            NewsV2Activity.buttonClickedListener = object : NewsV2Activity.ButtonClickedListener {
                override fun onBanner(banner: BannerList.Banner) {
                    PromotionNetwork.newsLogClickAPI(
                        banner.pid
                    ) { _ -> }
                }

                // Reports CLOSED at most once per showPromotion call by clearing the captured
                // listener after the first close.
                override fun onClose() {
                    showPromotionListener?.let {
                        it.onPromotionView(
                            ResultAPI(),
                            PromotionViewResultType.CLOSED
                        )
                        showPromotionListener = null
                    }
                }
            }


            // Parses the "complete" array from additionalInfo into gift pids; optInt turns
            // non-numeric entries into 0. Invalid or absent JSON leaves the list empty.
            var giftPidList = arrayListOf<Int>()
            try {
                val additionalInfo =
                    JSONObject(PromotionNetwork.additionalInfo)
                val temp = additionalInfo.optJSONArray("complete")
                temp?.let { jsonArray: JSONArray ->
                    if (jsonArray.length() > 0) {
                        for (i in 0 until jsonArray.length()) {
                            giftPidList.add(jsonArray.optInt(i))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            NewsV2Activity.giftPidList = giftPidList
            NewsV2Activity.schemeEventFunc = { scheme ->
                processPromotionScheme(scheme)
            }
            val data = Intent(HiveActivity.recentActivity, NewsV2Activity::class.java)

            val domain = if (promotionViewType == PromotionViewType.NOTICE) "notice" else "news"

            data.putExtra("data", NewsV2Activity.Data(pForced, domain, menu, Util.isPortrait(HiveActivity.recentActivity)))

            data.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

            // OPENED is reported once startActivity returns, not when the screen becomes visible.
            // A throw from startActivity reports RESPONSE_FAIL with PromotionShowDialogFail.
            runCatching {
                HiveActivity.recentActivity.startActivity(data)
            }.onFailure {
                listener?.onPromotionView(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.PromotionShowDialogFail
                    ),
                    PromotionViewResultType.CLOSED
                )
            }.onSuccess {
                listener?.onPromotionView(ResultAPI(), PromotionViewResultType.OPENED)
            }

        } else {
            PromotionNetwork.init(
                null,
                type,
                isForced
            ) { initData: Init, statusCode: Int,
                      menuList: ArrayList<PromotionNetwork.WebViewInfo> ->
                if (initData.response.response.isFailure) {
                    LoggerImpl.w(TAG, "[Promotion::showPromotion] request failed")

                    LoggerImpl.apiCallbackLog(TAG, callFunc, initData.response.response.result.toString())
                    listener?.onPromotionView(
                        ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError),
                        PromotionViewResultType.CLOSED
                    )
                } else if (!initData.response.isSuccess) {
                    LoggerImpl.w(TAG, "[Promotion::showPromotion] response failed")

                    val resultApi =
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.PromotionServerResponseError,
                            initData.response.resultMsg
                        )
                    LoggerImpl.apiCallbackLog(TAG, callFunc, resultApi.toString())
                    listener?.onPromotionView(
                        resultApi,
                        PromotionViewResultType.CLOSED
                    )
                } else {
                    LoggerImpl.i(TAG, "[Promotion::showPromotion] success")

                    if (mShowing) {
                        val resultApi =
                            ResultAPI(
                                ResultAPI.IN_PROGRESS,
                                ResultAPI.Code.PromotionAlreadyShowing,
                                "Duplicated Call of : $callFunc"
                            )
                        listener?.onPromotionView(
                            resultApi,
                            PromotionViewResultType.CLOSED
                        )
                        return@init
                    }

                    mShowing = true
                    val data = Intent()

                    // Note : Set background color as transparent.
                    if (promotionViewType == PromotionViewType.NEWS
                        || promotionViewType == PromotionViewType.NOTICE) {
                        data.putExtra("hive_ui_clear_background", true)
                    }

                    data.putExtra(
                        "hive_ui_activity_orientation",
                        if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    )

                    HiveUiActivity.launch(HiveActivity.recentActivity, data, PromotionActivityLifecycle(menuList, pForced, callFunc, type, listener)
                    )

                }

            }
        }
        // Sent for every call that gets past the initialization check and the news checks, right
        // after the request or launch is started and before any result.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.PROMOTION_BANNER)
    }

    /**
     * After the game language or server changes: the offerwall and banner data and the news
     * navigation are fetched again. Before initialization there is nothing to refresh.
     */
    fun updatePromotionData() {
        if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup) return
        initialize()
        // Navigation is fetched again only for a logged-in user.
        if (isLoggedIn) requestNavigation()
    }

    /**
     * The value becomes the IAP purchase payload and the source of the gift pid list in
     * showPromotion.
     */
    fun setAdditionalInfo(additionalInfo: String) {
        PromotionNetwork.additionalInfo = additionalInfo
    }

    fun getEngagementListener(): Promotion.EngagementListener? {
        return engagementListener
    }

}
