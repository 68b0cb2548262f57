/*
 * Routes in-app purchase calls from the game to one store-specific BaseMarketAPI, chosen by the
 * integer selectedMarket and looked up in the markets SparseArray. Most public calls first pass
 * checkParams (lifecycle, isInitialized, state of the selected market), then test that
 * selectedMarket is not 0, and only then forward to the chosen market. Results come back through
 * onPurchaseFinish, onRestoreFinish, onTransactionFinish and onTransactionMultiFinish, which send
 * a receipt log through IAPV4Network for successful results and then post the caller's listener to
 * the main looper. TransactionInfo keeps saved (market id, market PID) records in Property
 * storage, and a purchase of a PID that already has a record is refused with NEED_RESTORE.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import app.hive.Base64Helper
import app.hive.RequestKey
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Logger
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle
import util.json.putParam
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.NumberFormat
import kotlin.math.roundToLong

/**
 * A single shared instance that itself extends BaseMarketAPI, so it overrides the same entry
 * points as each market and also receives the activity lifecycle callbacks it then passes on to
 * every market.
 */
internal object IAPV4Impl : BaseMarketAPI() {
    // 0 while no market is selected
    var selectedMarket = 0

    /**
     * Seeded in init with NotSupportMarket under every IAPV4Type value, so a lookup by any enum
     * value finds a placeholder until a real market is stored under that key; the lifecycle
     * methods below loop over every entry.
     */
    internal var markets = SparseArray<BaseMarketAPI>()
    /**
     * Re-entry guard for showMarketSelection: set to true just before the selection launcher is
     * posted, and while it is true later calls get IN_PROGRESS instead of opening a second
     * selection.
     */
    internal var isShowPayment = false
    /**
     * When null or blank, showMarketSelection either reports the already selected market or fails
     * with IAPV4EmptyMarketURL; it never opens the launcher without a URL.
     */
    internal var marketSelectUrl: String? = null
    /**
     * Re-entry guard for marketConnect: set before the network request starts, so a second call
     * made during that request only gets the in-progress runnable.
     */
    internal var isMarketConnect = false
    /**
     * Set to true by onPause even before the initialization check, and cleared by onResume after
     * the base class has run.
     */
    internal var isPause = false

    /**
     * A one-shot value: checkPromotePurchase hands it to the listener once and then sets it back
     * to null.
     */
    internal var promotePurchaseMarketPid: String? = null
    /**
     * Readable from outside, but written only through setUseGoogleAccountId because the setter is
     * private.
     */
    var useGoogleAccountId = true
        private set

    /**
     * Runs on the first access to the object: every IAPV4Type gets a placeholder market, activity
     * callbacks are wired to this object, and an SDK reset wipes the saved transactions and the
     * log sender.
     */
    init {
        LoggerImpl.v("[HiveIAP] create HiveIAP")
        IAPV4.IAPV4Type.values().forEach {
            markets.put(
                it.value,
                NotSupportMarket
            )
        }
        // Only onActivityResult, onDestroy, onPause, onResume and onStart are forwarded; onStart
        // here is a plain method of this object, not an override, so the listener calls it by
        // name.
        HiveActivity.registerHiveActivityLifecycleListeners(object :
            OnActivityLifecycle() {
            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int,
                                          data: Intent?) =
                IAPV4Impl.onActivityResult(activity, requestCode, resultCode, data)

            override fun onDestroy(activity: Activity) = IAPV4Impl.onDestroy(activity)
            override fun onPause(activity: Activity) = IAPV4Impl.onPause(activity)
            override fun onResume(activity: Activity) = IAPV4Impl.onResume(activity)
            override fun onStart(activity: Activity) = IAPV4Impl.onStart(activity)
        })
        // onReset empties the transaction list and saves it, so saved pending purchases do not
        // survive a reset.
        HiveLifecycle.registerHiveLifecycleListeners(object : HiveLifecycle.HiveLifecycleListener {
            override fun onReset() {
                TransactionInfo.reset()
                IAPV4LogSender.reset()
            }
        })
    }

    /**
     * Checks run in a fixed order: not initialized leads to a failure; a selected market with no
     * URL gives success with that single type; no URL gives IAPV4EmptyMarketURL; a launcher
     * already open gives IN_PROGRESS. Example: selectedMarket set, URL null, findValue finds the
     * type, so the listener gets a one-element list. If findValue returns null, control falls
     * through to the empty-URL failure. These early results are delivered on the caller's thread;
     * only the launcher is posted.
     */
    override fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.v("[HiveIAP] showMarketSelection")
        // The mutable property is copied into a local so the null and blank checks below hold for
        // the value passed to the launcher.
        val url = marketSelectUrl
        if (false == isInitialized) {
            LoggerImpl.e("[HiveIAP] showMarketSelection need initialize")
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] showMarketSelection need initialize"
                ), null
            )
            return
        }

        // Skipping the selection screen needs both a market already chosen and no selection URL;
        // with a URL set, the screen opens even when a market is already selected.
        if (0 != selectedMarket && (url.isNullOrBlank())) {
            LoggerImpl.i("[HiveIAP] showMarketSelection auto selected: $selectedMarket")
            val autoSelectedMarketList = ArrayList<IAPV4.IAPV4Type>()
            IAPV4.IAPV4Type.findValue(selectedMarket)?.let {
                autoSelectedMarketList.add(it)
                listener.onIAPV4MarketInfo(
                    ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"),
                    autoSelectedMarketList
                )
                return
            }
        }

        if (url.isNullOrBlank()) {
            val errorMessage = "Market selection URL is empty or null"
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4EmptyMarketURL,
                    errorMessage
                ), null
            )
            return
        }

        if (true == isShowPayment) {
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressMarketSelect,
                    "ShowPayment is already in progress"
                ), null
            )
            return
        }
        // Set before posting, so any call made before the launcher runs already sees the guard;
        // this method never clears it.
        isShowPayment = true

        // A blank language is sent as an empty string, so both keys are present whenever putParam
        // succeeds; a JSONException is only logged, and the launcher still gets whatever params
        // holds.
        val gameLanguage = Configuration.gameLanguage
        val systemLanguage = Android.getLanguage()
        val params = JSONObject()
        try {
            putParam(
                params, RequestKey.KEY_game_language,
                if (gameLanguage.isNullOrBlank()) "" else gameLanguage
            )
            putParam(
                params, RequestKey.KEY_language, if (systemLanguage.isNullOrBlank()) "" else systemLanguage
            )
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] showPayment create param failed, json exception. : $e")
        }

        val additionalInfo = params.toString()

        // The launcher gets the URL, the JSON text and the same main-looper handler, so its later
        // callbacks can be posted to the main thread.
        val handler = Handler(Looper.getMainLooper())
        handler.post(
            MarketSelectionLauncher(url, additionalInfo, handler, listener)
        )
    }

    /**
     * Returns the first failing gate: NEED_INITIALIZE when the SDK is neither standalone,
     * initialized nor set up; RESPONSE_FAIL when this object is not initialized; RESPONSE_FAIL
     * when the selected market is missing or not initialized. A selectedMarket of 0 passes here,
     * so callers still test it themselves.
     */
    private fun checkParams(apiName: String, listener: Any?): ResultAPI {
        LoggerImpl.i("[HiveIAP] checkParams: $apiName")

        // The gate passes as soon as any one of the three lifecycle states is true.
        if (false == HiveLifecycle.isStandAlone()
            && false == HiveLifecycle.isInitialize()
            && false == HiveLifecycle.isSetup()
        ) {
            LoggerImpl.e("[HiveIAP] $apiName need auth initialize")
            return ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.IAPV4NotInitialize,
                "[HiveIAP] $apiName need auth initialize"
            )
        }
        if (false == isInitialized) {
            LoggerImpl.e("[HiveIAP] $apiName need market initialize")
            return ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4NeedMarketConnect,
                "[HiveIAP] $apiName need market initialize"
            )
        }
        // Skipped when no market is chosen, so a success result does not mean a market is
        // available.
        if (0 != selectedMarket) {
            val market = markets.get(selectedMarket)
            if (null == market || false == market.isInitialized) {
                LoggerImpl.e("[HiveIAP] $apiName need market initialize")
                return ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] $apiName need market initialize"
                )
            }
        }
        return ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] success")
    }

    /**
     * Without a valid lifecycle state it clears isInitialized and posts a failure; a connect that
     * is already running gets a posted in-progress result; otherwise the market request runs, and
     * MarketConnectCallback gets the handler and listener to finish the flow.
     */
    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.v("[HiveIAP] initialize")
        val handler = Handler(Looper.getMainLooper())

        if (!HiveLifecycle.isStandAlone() && !HiveLifecycle.isInitialize() && !HiveLifecycle.isSetup()) {
            isInitialized = false
            handler.post(MarketConnectNeedAuthRunnable(listener))
            return
        }

        if (isMarketConnect) {
            handler.post(MarketConnectInProgressRunnable(listener))
            return
        }
        // Set before the request so a second call made while the request is in flight is rejected
        // above.
        isMarketConnect = true
        IAPV4Network.market("subscription", MarketConnectCallback(handler, listener))
    }

    /**
     * Failures reach the listener on the caller's thread with a balance of 0; success depends on
     * the selected market's own getBalanceInfo.
     */
    override fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] getBalanceInfo")
        val resultAPI = checkParams("balance", listener)
        if (resultAPI.isFailure) {
            listener.onIAPV4Balance(resultAPI, 0)
            return
        }
        if (0 == selectedMarket) {
            LoggerImpl.w("[HiveIAP] balance no selected market")
            listener.onIAPV4Balance(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] getBalanceInfo need initialize, getProductInfo or showPayment API"
                ), 0
            )
            return
        }

        markets.get(selectedMarket).getBalanceInfo(listener)
    }

    /**
     * Same gates and zero-balance failure reporting as getBalanceInfo, then passed on to the
     * selected market.
     */
    override fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] showCharge")
        val resultAPI = checkParams("showCharge", listener)
        if (resultAPI.isFailure) {
            listener.onIAPV4Balance(resultAPI, 0)
            return
        }
        if (0 == selectedMarket) {
            LoggerImpl.w("[HiveIAP] showCharge no selected market")
            listener.onIAPV4Balance(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] showCharge need initialize, getProductInfo or showPayment API"
                ), 0
            )
            return
        }

        markets.get(selectedMarket).showCharge(listener)
    }

    /**
     * Unlike the balance calls, a failed check is posted to the main looper, and having no market
     * does not fail: it starts market selection instead.
     */
    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] getProductInfo")
        val handler = Handler(Looper.getMainLooper())

        val resultAPI = checkParams("getProductInfo", listener)
        if (resultAPI.isFailure) {
            handler.post(ProductInfoCheckFailedRunnable(listener, resultAPI))
            return
        }
        if (0 == selectedMarket) {
            LoggerImpl.v("[HiveIAP] no selected market")

            // ProductInfoMarketInfoListener gets the handler and the caller's listener, so the
            // product query can go on once a market has been reported.
            showMarketSelection(ProductInfoMarketInfoListener(handler, listener))
            return
        }
        markets.get(selectedMarket).getProductInfo(listener)
    }

    /**
     * Same flow as getProductInfo, with subscription-specific runnable and listener wrappers.
     */
    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] getSubscriptionProductInfo")
        val handler = Handler(Looper.getMainLooper())

        val resultAPI = checkParams("getSubscriptionProductInfo", listener)
        if (resultAPI.isFailure) {
            handler.post(SubscriptionProductInfoCheckFailedRunnable(listener, resultAPI))
            return
        }
        if (0 == selectedMarket) {
            LoggerImpl.v("[HiveIAP] no selected market")

            showMarketSelection(SubscriptionProductInfoMarketInfoListener(handler, listener))
            return
        }
        markets.get(selectedMarket).getSubscriptionProductInfo(listener)
    }

    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.v("[HiveIAP] transactionFinish marketPid: $marketPid")
        val resultAPI = checkParams("transactionFinish", listener)
        if (resultAPI.isFailure) {
            listener.onIAPV4TransactionFinish(resultAPI, marketPid)
            return
        }

        if (marketPid.isBlank()) {
            LoggerImpl.e("[HiveIAP] transactionFinish marketPid is empty")
            listener.onIAPV4TransactionFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                    "[HiveIAP] transactionFinish need marketPid"
                ), marketPid
            )
            return
        }

        if (0 == selectedMarket) {
            LoggerImpl.w("[HiveIAP] transactionFinish no selected market")
            listener.onIAPV4TransactionFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] transactionFinish need initialize, productInfo or showPayment API"
                ), marketPid
            )
            return
        }

        markets.get(selectedMarket).transactionFinish(marketPid, listener)
    }

    /**
     * On a failed check every PID gets the same ResultAPI, so the result list lines up with
     * marketPidList index by index. An empty input list instead returns a one-element result list
     * next to the empty PID list.
     */
    @Synchronized
    override fun transactionMultiFinish(
        marketPidList: ArrayList<String>,
        listener: IAPV4.IAPV4TransactionMultiFinishListener
    ) {
        LoggerImpl.v("[HiveIAP] transactionMultiFinish")
        val resultAPI = checkParams("transactionMultiFinish", listener)
        if (resultAPI.isFailure) {
            val resultAPIList = arrayListOf<ResultAPI>()
            marketPidList.forEach {
                resultAPIList.add(resultAPI)
            }
            listener.onIAPV4TransactionMultiFinish(resultAPIList, marketPidList)
            return
        }

        if (marketPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] transactionMultiFinish marketPid is empty")
            listener.onIAPV4TransactionMultiFinish(
                arrayListOf(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                        "[HiveIAP] transactionMultiFinish need marketPid"
                    )
                ), marketPidList
            )
            return
        }

        if (0 == selectedMarket) {
            LoggerImpl.w("[HiveIAP] transactionMultiFinish no selected market")
            listener.onIAPV4TransactionMultiFinish(
                arrayListOf(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4NeedMarketConnect,
                        "[HiveIAP] transactionMultiFinish need initialize, productInfo or showPayment API"
                    )
                ), marketPidList
            )
            return
        }

        // The finish work runs through Android.executeAsync; TransactionMultiFinishTimeout gets
        // the same list and listener and is passed with the 30000L argument.
        Android.executeAsync(
            TransactionMultiFinishTask(marketPidList, listener),
            30000L,
            TransactionMultiFinishTimeout(marketPidList, listener)
        )
    }

    /**
     * Same gate sequence as purchase (checks, product lookup, saved-transaction test, pre-purchase
     * log), but oldMarketPid is passed to the market so it can replace an existing subscription.
     */
    @Synchronized
    override fun purchaseSubscriptionUpdate(
        marketPid: String,
        oldMarketPid: String?,
        additionalInfo: String?,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        // Two log calls are made: the vL one includes additionalInfo and the vR one leaves it out.
        LoggerImpl.vL("[HiveIAP] purchaseSubscriptionUpdate marketPid: $marketPid, additionalInfo: $additionalInfo")
        LoggerImpl.vR("[HiveIAP] purchaseSubscriptionUpdate marketPid: $marketPid, additionalInfo: ")

        val resultAPI = checkParams("purchaseSubscriptionUpdate", listener)
        if (resultAPI.isFailure) {
            onPurchaseFinish(resultAPI, null, listener)
            return
        }

        if (marketPid.isBlank()) {
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate marketPid is empty")

            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] purchase need marketPid"
                ), null, listener
            )
            return
        }

        if (0 == selectedMarket) {
            LoggerImpl.w("[HiveIAP] purchaseSubscriptionUpdate no selected market")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"
                ), null, listener
            )
            return
        }

        // The product must already be cached by the market through an earlier product query; a PID
        // it does not know ends in IAPV4ProductNotExist.
        val productInfo = markets.get(selectedMarket).getProductInfo(marketPid)

        if (null == productInfo) {
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate check error: need product info for marketPid: $marketPid")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4ProductNotExist,
                    "[HiveIAP] purchase check error: need product info for marketPid: $marketPid"
                ), null, listener
            )
            return
        }

        // purchase info API
        val params = JSONObject()
        try {
            putParam(params, RequestKey.KEY_market_pid, marketPid)
            putParam(params, RequestKey.KEY_price, productInfo.price)
            putParam(params, RequestKey.KEY_currency, productInfo.currency)
            putParam(params, RequestKey.KEY_request_time_ms, System.currentTimeMillis())
        } catch (e: JSONException) {
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate marketPid error")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4PurchaseParamJsonException,
                    "[HiveIAP] purchase marketPid error: $marketPid"
                ), null, listener
            )
            return
        }

        // A saved TransactionInfo record for the same (market, PID) pair stops the request with
        // NEED_RESTORE before any network call or market purchase starts.
        if (TransactionInfo.isContains(selectedMarket, marketPid)) {
            LoggerImpl.i("[HiveIAP] purchaseSubscriptionUpdate transaction market id: ${IAPV4.IAPV4Type.findValue(selectedMarket)}")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.NEED_RESTORE,
                    ResultAPI.Code.IAPV4NeedRestore,
                    "[HiveIAP] purchase need restore, market id: ${IAPV4.IAPV4Type.findValue(selectedMarket)}"
                ),
                null, listener
            )
            return
        }

        // The pre-purchase log is sent without waiting for its result before the market flow
        // starts.
        IAPV4Network.purchase(IAPV4Network.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE, params)

        markets.get(selectedMarket).purchaseSubscriptionUpdate(
            marketPid,
            oldMarketPid,
            additionalInfo,
            listener
        )
    }

    /**
     * Example: purchase("", …) passes checkParams, then fails as INVALID_PARAM with
     * IAPV4EmptyParamMarketPID; onPurchaseFinish gets a null receipt, so no purchase log is sent
     * and the listener is only posted.
     */
    @Synchronized
    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.vL("[HiveIAP] purchase marketPid: $marketPid, additionalInfo: $additionalInfo")
        LoggerImpl.vR("[HiveIAP] purchase marketPid: $marketPid, additionalInfo: ")

        val resultAPI = checkParams("purchase", listener)
        if (resultAPI.isFailure) {
            onPurchaseFinish(resultAPI, null, listener)
            return
        }

        if (marketPid.isBlank()) {
            LoggerImpl.e("[HiveIAP] purchase marketPid is empty")

            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] purchase need marketPid"
                ), null, listener
            )
            return
        }
        if (0 == selectedMarket) {
            LoggerImpl.w("[HiveIAP] purchase no selected market")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"
                ), null, listener
            )
            return
        }

        val productInfo = markets.get(selectedMarket).getProductInfo(marketPid)

        if (null == productInfo) {
            LoggerImpl.e("[HiveIAP] purchase check error: need product info for marketPid: $marketPid")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4ProductNotExist,
                    "[HiveIAP] purchase check error: need product info for marketPid: $marketPid"
                ), null, listener
            )
            return
        }
        // purchase info API
        val params = JSONObject()
        try {
            putParam(params, RequestKey.KEY_market_pid, marketPid)
            putParam(params, RequestKey.KEY_price, productInfo.price)
            putParam(params, RequestKey.KEY_currency, productInfo.currency)
            // Wall-clock milliseconds at the time of the request, taken before the
            // saved-transaction check below.
            putParam(params, RequestKey.KEY_request_time_ms, System.currentTimeMillis())
        } catch (e: JSONException) {
            LoggerImpl.e("[HiveIAP] purchase marketPid error")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4PurchaseParamJsonException,
                    "[HiveIAP] purchase marketPid error: $marketPid"
                ), null, listener
            )
            return
        }

        if (TransactionInfo.isContains(selectedMarket, marketPid)) {
            LoggerImpl.i("[HiveIAP] purchase transaction market id: ${IAPV4.IAPV4Type.findValue(selectedMarket)}")
            onPurchaseFinish(
                ResultAPI(
                    ResultAPI.NEED_RESTORE,
                    ResultAPI.Code.IAPV4NeedRestore,
                    "[HiveIAP] purchase need restore, market id: ${IAPV4.IAPV4Type.findValue(selectedMarket)}"
                ),
                null, listener
            )
            return
        }

        IAPV4Network.purchase(IAPV4Network.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE, params)

        markets.get(selectedMarket).purchase(marketPid, additionalInfo, listener)
    }

    /**
     * When the market has not loaded its consumable product list yet, this call does not restore
     * directly; it starts the market's getProductInfo with a RestoreProductInfoListener wrapping
     * the caller's listener.
     */
    @Synchronized
    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] restore")
        val resultAPI = checkParams("restore", listener)
        if (resultAPI.isFailure) {
            onRestoreFinish(resultAPI, null, listener)
            return
        }
        if (0 == selectedMarket) {
            LoggerImpl.w("[HiveIAP] restore no selected market")
            onRestoreFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] restore need initialize, getProductInfo or showPayment API"
                ), null, listener
            )
            return
        } else if (!markets.get(selectedMarket).isGetConsumableProductList()) {
            LoggerImpl.w("[HiveIAP] restore product list is empty. try internal getProductInfo().")
            markets.get(selectedMarket).getProductInfo(RestoreProductInfoListener(listener))
            return
        }
        markets.get(selectedMarket).restore(listener)
    }

    /**
     * Tests the subscription product list and, when it is not loaded, starts the market's
     * getProductInfo with RestoreSubscriptionProductInfoListener wrapping the caller's listener.
     */
    @Synchronized
    override fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] restoreSubscription")
        val resultAPI = checkParams("restoreSubscription", listener)
        if (resultAPI.isFailure) {
            onRestoreFinish(resultAPI, null, listener)
            return
        }
        if (0 == selectedMarket) {
            LoggerImpl.w("[HiveIAP] restoreSubscription no selected market")
            onRestoreFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] restore need initialize, getProductInfo or showPayment API"
                ), null, listener
            )
            return
        } else if (!markets.get(selectedMarket).isGetSubscriptionProductList()) {
            LoggerImpl.w("[HiveIAP] restoreSubscription product list is empty. try internal getProductInfo().")
            markets.get(selectedMarket).getProductInfo(RestoreSubscriptionProductInfoListener(listener))
            return
        }
        markets.get(selectedMarket).restoreSubscription(listener)
    }

    /**
     * Holds one market description: its type, app id, PID list and the raw JSON text. Neither
     * constructor sets marketSubscriptionPidList or licenseKey, so they keep their defaults.
     */
    internal class IAPV4Market {
        lateinit var iapType: IAPV4.IAPV4Type
        var marketAppId: String
        var marketPidList: ArrayList<String>
        var originalJson: String
        var marketSubscriptionPidList = arrayListOf<String>()
        var licenseKey: String = ""

        /**
         * 마켓 정보를 json 텍스트로 얻어서 객체화 합니다.
         * @param jsonMarketInfo
         */
        @Throws(JSONException::class)
        constructor(jsonMarketInfo: String) {
            // A blank string throws; market_id must be an int that findValue maps to a type, or a
            // JSONException is thrown; market_app_id falls back to "" through optString;
            // market_pid_list must be an array. Example: {"market_id": <known id>,
            // "market_pid_list": ["a","b"]} gives marketAppId "" and a PID list of [a, b].
            if (jsonMarketInfo.isBlank()) {
                throw JSONException("jsonMarketInfo is null")
            }
            this.originalJson = jsonMarketInfo
            val json = JSONObject(originalJson)
            val marketId = json.getInt("market_id")
            iapType = IAPV4.IAPV4Type.findValue(marketId)
                ?: throw JSONException("jsonMarketInfo - market_id is not IAPType")
            marketAppId = json.optString("market_app_id")
            marketPidList = createMarketPidList(json.optJSONArray("market_pid_list"))
        }

        /**
         * Stores the given values as they are, with no checks.
         */
        constructor(
            iapType: IAPV4.IAPV4Type,
            marketAppId: String,
            marketPidList: ArrayList<String>,
            originalJson: String
        ) {
            this.iapType = iapType
            this.marketAppId = marketAppId
            this.marketPidList = marketPidList
            this.originalJson = originalJson
        }

        /**
         * A missing array throws; elements are read in order with getString, and an empty array
         * gives an empty list.
         */
        @Throws(JSONException::class)
        internal fun createMarketPidList(jsonArray: JSONArray?): ArrayList<String> {
            if (null == jsonArray) {
                throw JSONException("Invalid market pid list")
            }
            val size = jsonArray.length()
            val marketPidList = ArrayList<String>(size)
            for (i in 0 until size) {
                marketPidList.add(jsonArray.getString(i))
            }
            return marketPidList
        }

        /**
         * Any JSONException is caught and dropped, so a partly filled object can come back;
         * marketId holds the enum value itself.
         */
        fun toJson(): JSONObject {
            val json = JSONObject()
            try {
                json.put("marketId", iapType)
                json.put("marketAppId", marketAppId)
                json.put("marketPidList", marketPidList)
                json.put("originalJson", originalJson)
            } catch (e: JSONException) {
            }
            return json
        }

        override fun toString(): String {
            return "IAPMarket ${toJson()}\n"
        }
    }

    /**
     * The only writer of useGoogleAccountId.
     */
    fun setUseGoogleAccountId(isOn: Boolean) {
        useGoogleAccountId = isOn
    }

    /**
     * Stores a PID for one later checkPromotePurchase call; a later set replaces an earlier value
     * that was not yet read.
     */
    fun setPromotePurchaseMarketPid(marketPID: String){
        LoggerImpl.w("[HiveIAP] SetPromotePurchaseMarketpid : " + marketPID)
        promotePurchaseMarketPid = marketPID
    }

    /**
     * Hands out the stored promote PID at most once. Example: set "p1", check, and the listener
     * gets "p1" with a default-constructed ResultAPI; a second check gets RESTORE_NOT_OWNED with
     * IAPV4PromoteMarketPidEmpty. All results are delivered on the caller's thread.
     */
    fun checkPromotePurchase(listener: IAPV4.IAPV4CheckPromotePurchaseListener) {
        LoggerImpl.v("[HiveIAP] checkPromotePurchase")
        val resultAPI = checkParams("checkPromotePurchase", listener)
        if (resultAPI.isFailure) {
            listener.onIAPV4CheckPromotePurchase(resultAPI, null)
            return
        }

        if (0 == selectedMarket) {
            LoggerImpl.w("[HiveIAP] purchase no selected market")
            listener.onIAPV4CheckPromotePurchase(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"
                ),
                null
            )
            return
        }

        if (null == promotePurchaseMarketPid || promotePurchaseMarketPid?.isBlank() == true) {
            val errorMessage = "[HIVEIAP] Promote purchase MarketPid is empty or null"
            listener.onIAPV4CheckPromotePurchase(
                ResultAPI(
                    ResultAPI.RESTORE_NOT_OWNED,
                    ResultAPI.Code.IAPV4PromoteMarketPidEmpty,
                    errorMessage
                ),
                null
            )
            return
        }else{
            listener.onIAPV4CheckPromotePurchase(ResultAPI(), promotePurchaseMarketPid)
            // Cleared only after the listener returns, so a check made again from inside that
            // callback still sees the same PID.
            promotePurchaseMarketPid = null
        }
    }

    /**
     * Builds one JSON body per receipt and sends one IAPV4Network.purchase call for each, so
     * restoring three receipts makes three requests. Common fields are written first, then
     * market-specific fields are added or written again under the same keys.
     */
    private fun sendPurchaseLog(
        isRestore: Boolean,
        api: IAPV4Network.REQUEST_NETWORK_API,
        vararg iapv4Receipts: IAPV4.IAPV4Receipt
    ) {
        LoggerImpl.v("[HiveIAP] sendPurchaseLog")
        for (iapv4Receipt in iapv4Receipts) {
            val params = JSONObject()
            putParam(
                params, RequestKey.KEY_hiveiap_receipt,
                iapv4Receipt.hiveiapReceipt
            )
            putParam(params, RequestKey.KEY_price, iapv4Receipt.product.price)
            // original_price is sent only when the product has a non-empty displayOriginalPrice.
            if (0 < iapv4Receipt.product.displayOriginalPrice.length) {
                putParam(
                    params, RequestKey.KEY_original_price,
                    iapv4Receipt.product.originalPrice
                )
            }
            putParam(
                params, RequestKey.KEY_currency,
                iapv4Receipt.product.currency
            )
            // Only REQUEST_PURCHASE bodies carry a request type, so the REQUEST_POST_PURCHASE logs
            // from the transaction-finish paths leave it out.
            if (IAPV4Network.REQUEST_NETWORK_API.REQUEST_PURCHASE == api) {
                // request type: 2 for restore, 1 for purchase
                putParam(
                    params,
                    RequestKey.KEY_request_type,
                    if (isRestore) 2 else 1
                )
            }

            iapv4Receipt.run {
                if (IAPV4.IAPV4Type.ONESTORE == type) {
                    putParam(params, RequestKey.KEY_receipt_level, 6)
                }
            }
            putParam(
                params, RequestKey.KEY_request_time_ms,
                System.currentTimeMillis()
            )
            // Uses the current lifecycle account, with vid falling back to uid; the Google and
            // Lebi branches below write over it with the receipt's own vid.
            putParam(
                params,
                RequestKey.KEY_purchase_vid,
                HiveLifecycle.getAccount().vid ?: HiveLifecycle.getAccount().uid
            )
            // The hash comes from the account stored on the receipt, not from the current
            // lifecycle account.
            putParam(
                params, RequestKey.KEY_user_id_hash,
                getObfuscatedAccountId(iapv4Receipt.account)
            )
            // An exception in this block, including the throw for APPLE_APPSTORE, is only logged,
            // and the request below is still sent with the common fields.
            runCatching {
                when (iapv4Receipt.type) {
                    IAPV4.IAPV4Type.APPLE_APPSTORE -> throw Exception("Invalid market : " + iapv4Receipt.type)

                    IAPV4.IAPV4Type.GOOGLE_PLAYSTORE -> {
                        (iapv4Receipt as? IAPV4.IAPV4ReceiptGoogle)?.run {
                            // Google receipts replace the product price and currency with the
                            // game-side values under the same keys.
                            putParam(params, RequestKey.KEY_price, gamePrice)
                            putParam(params, RequestKey.KEY_currency, gameCurrency)

                            putParam(params, RequestKey.KEY_purchase_vid, vid)
                        }
                    }

                    IAPV4.IAPV4Type.ONESTORE -> {
                        (iapv4Receipt as? IAPV4.IAPV4ReceiptOneStore)?.run {
                            putParam(params, RequestKey.KEY_store_code, storeCode)
                        }
                    }

                    IAPV4.IAPV4Type.HIVE_LEBI -> {
                        (iapv4Receipt as? IAPV4.IAPV4ReceiptLebi)?.run {
                            putParam(params, RequestKey.KEY_purchase_vid, vid.toString())
                        }
                    }

                    IAPV4.IAPV4Type.AMAZON_APPSTORE -> {
                        (iapv4Receipt as? IAPV4.IAPV4ReceiptAmazon)?.run {
                            putParam(params, RequestKey.KEY_userId, userId)
                            putParam(params, RequestKey.KEY_receiptId, receiptId)
                            putParam(params, RequestKey.KEY_marketPlace, marketPlace)
                            putParam(params, RequestKey.KEY_sku, sku)
                            putParam(params, RequestKey.KEY_productType, productType)
                            putParam(params, RequestKey.KEY_purchaseDate, purchaseDate)
                            putParam(params, RequestKey.KEY_cancelDate, cancelDate)
                        }
                    }

                    IAPV4.IAPV4Type.HUAWAI_APPGALLERY -> {
                        (iapv4Receipt as? IAPV4.IAPV4ReceiptHuawei)?.run {
                            putParam(params, RequestKey.KEY_purchaseData, purchaseData)
                            putParam(params, RequestKey.KEY_signature, signature)
                            putParam(params, RequestKey.KEY_orderId, orderId)
                            putParam(params, RequestKey.KEY_productId, productId)
                            putParam(params, RequestKey.KEY_priceType, priceType)
                        }
                    }

                    else -> {
                    }
                }
            }.onFailure {
                LoggerImpl.w("[HiveIAP] ${iapv4Receipt.type.name} HIVEIAP_PURCHASE error: $it")
            }

            // Sent even when the market-specific block failed; the receipt itself is also passed
            // to the network layer.
            IAPV4Network.purchase(api, params, iapv4Receipt)
        }
    }

    /**
     * Every entry in markets gets the result, placeholders included, before the base class handles
     * it.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.v("[HiveIAP] onActivityResult")
        for (i in 0 until markets.size()) {
            markets.valueAt(i)?.onActivityResult(activity, requestCode, resultCode, data)
        }
        super.onActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * Markets are only told to pause after initialization, but isPause and the base class are
     * updated either way.
     */
    override fun onPause(activity: Activity) {
        isPause = true

        if (false == isInitialized) {
            super.onPause(activity)
            return
        }
        LoggerImpl.v("[HiveIAP] pause")
        for (i in 0 until markets.size()) {
            markets.valueAt(i)?.onPause(activity)
        }
        super.onPause(activity)
    }

    /**
     * The base class and isPause are updated before the initialization check, so the flag is
     * cleared even when the markets are not told.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)
        isPause = false

        if (false == isInitialized) {
            return
        }

        LoggerImpl.v("[HiveIAP] resume")
        for (i in 0 until markets.size()) {
            markets.valueAt(i)?.onResume(activity)
        }
    }

    /**
     * Markets are always told, then selectedMarket and isInitialized are reset, so every API call
     * fails its checks until the next connect and selection.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] destroy")
        for (i in 0 until markets.size()) {
            markets.valueAt(i)?.onDestroy(activity)
        }
        selectedMarket = 0
        isInitialized = false
        super.onDestroy(activity)
    }

    /**
     * Called by the lifecycle listener set up in init; the pending log work starts only once
     * initialized.
     */
    fun onStart(activity: Activity) {
        if (false == isInitialized) {
            return
        }
        IAPV4LogSender.doWork()
    }

    /**
     * A persisted list of transactions stored as one serialized value under the Property key
     * "iapv4.purchase_transaction_info"; each write saves the whole list.
     */
    class TransactionInfo : DataModel() {
        /**
         * Equality uses only marketId and marketPid, so a new two-field instance finds the stored
         * record along with its receipt, signature and other fields.
         */
        internal class Transaction(var marketId: Int, var marketPid: String) : DataModel(), Serializable {

            override fun equals(other: Any?) = if (other is Transaction) {
                marketId == other.marketId && marketPid == other.marketPid
            } else {
                false
            }

            override fun toString(): String {
                return buildString {
                    append("\nmarketId : $marketId")
                    append("\nmarketPid : $marketPid")
                    append("\nserverId : $serverId")
                    append("\nadditionalInfo : $additionalInfo")
                    append("\npurchaseVid : $purchaseVid")
                    append("\n\nreceipt : $receipt")
                    append("\nsignature : $signature")
                    append('\n')
                }
            }

            companion object {
                private const val serialVersionUID = 324897349L
            }

            /**
             * Extra fields that are saved with the record but do not affect equals.
             */
            var signature: String? = null
            var receipt: String? = null
            var additionalInfo: String? = null
            var purchaseVid: String? = null
            var serverId: String? = null
        }

        companion object {
            /**
             * Filled from storage when the class is first loaded; load also assigns the field
             * directly.
             */
            internal var transactions: ArrayList<Transaction> = load()

            /**
             * A blank stored value or a failed deserialization both give a new empty list, and the
             * failure is only logged; the field always points at the list returned.
             */
            private fun load(): ArrayList<Transaction> {
                val strTransaction = Property.INSTANCE.getValue("iapv4.purchase_transaction_info")
                if (strTransaction.isNullOrBlank()) {
                    transactions = arrayListOf()
                } else {
                    try {
                        val objectTransaction = Android.deserialize(strTransaction)
                        transactions = objectTransaction as ArrayList<Transaction>
                    } catch (e: Exception) {
                        LoggerImpl.w("[HiveIAP] Transaction load failed. $e")
                        transactions = arrayListOf()
                    }
                }
                return transactions
            }

            /**
             * Serializes the whole list and writes it only when the result is not blank; the
             * string is returned to the caller.
             */
            private fun save(): String? {
                val strTransaction = Android.serialize(transactions)
                if (!strTransaction.isNullOrBlank()) {
                    Property.INSTANCE.setValue("iapv4.purchase_transaction_info", strTransaction)
                    Property.INSTANCE.writeProperties()
                }
                return strTransaction
            }

            /**
             * An empty in-memory list is reloaded from storage first, so adding never drops
             * records that were saved earlier.
             */
            fun add(transaction: Transaction) {
                if (transactions.isEmpty()) {
                    load()
                }
                transactions.add(transaction)
                save()
            }

            /**
             * Returns the stored instance, with its receipt and signature, matched through equals;
             * null when no record has the pair.
             */
            fun get(marketId: Int, marketPid: String): Transaction? {
                val transaction = Transaction(marketId, marketPid)
                if (transactions.isEmpty()) {
                    load()
                }
                val i = transactions.indexOf(transaction)
                if (i < 0) {
                    return null
                }
                return transactions[i]
            }

            /**
             * Returns the live list, so changes made by the caller affect the stored state until
             * the next save.
             */
            fun get(): ArrayList<Transaction> {
                if (transactions.isEmpty()) {
                    load()
                }
                return transactions
            }

            fun isContains(marketId: Int, marketPid: String): Boolean {
                val transaction = Transaction(marketId, marketPid)
                if (transactions.isEmpty()) {
                    load()
                }
                return transactions.contains(transaction)
            }

            /**
             * Writes to storage only when a matching record was actually removed.
             */
            fun remove(marketId: Int, marketPid: String) {
                val transaction = Transaction(marketId, marketPid)
                if (transactions.isEmpty()) {
                    load()
                }
                if (transactions.remove(transaction)) {
                    save()
                }
            }

            fun remove(transaction: Transaction) {
                if (transactions.isEmpty()) {
                    load()
                }
                if (transactions.remove(transaction)) {
                    save()
                }
            }

            /**
             * Replaces the list with a new empty one and saves it, which is how onReset clears
             * stored transactions.
             */
            fun reset() {
                transactions.clear()
                transactions = arrayListOf()
                save()
            }
        }
    }

    /**
     * Sends a REQUEST_PURCHASE log only for a success that comes with a receipt, then always posts
     * the listener, which may be null, to the main looper. The early failures in purchase pass a
     * null receipt, so they log nothing.
     */
    fun onPurchaseFinish(
        result: ResultAPI,
        iapv4Receipt: IAPV4.IAPV4Receipt?,
        listener: IAPV4.IAPV4PurchaseListener?
    ) {
        LoggerImpl.vL("[HiveIAP] onPurchaseFinish \nResultAPI: $result\nIAPV4Receipt: $iapv4Receipt")
        LoggerImpl.vR("[HiveIAP] onPurchaseFinish \nResultAPI: $result\nIAPV4Receipt: ")

        if (true == result.isSuccess && null != iapv4Receipt) {
            sendPurchaseLog(
                false,
                IAPV4Network.REQUEST_NETWORK_API.REQUEST_PURCHASE, iapv4Receipt
            )
        }
        val handler = Handler(Looper.getMainLooper())
        handler.post(PurchaseFinishRunnable(listener, result, iapv4Receipt))
    }

    /**
     * Restore success logs every receipt with isRestore true, so each body carries the restore
     * request type.
     */
    fun onRestoreFinish(
        result: ResultAPI,
        iapv4ReceiptList: ArrayList<IAPV4.IAPV4Receipt>?,
        listener: IAPV4.IAPV4RestoreListener?
    ) {
        LoggerImpl.v("[HiveIAP] onRestoreFinish: $result")

        if (true == result.isSuccess && null != iapv4ReceiptList) {
            sendPurchaseLog(
                true,
                IAPV4Network.REQUEST_NETWORK_API.REQUEST_PURCHASE,
                *iapv4ReceiptList.toTypedArray()
            )
        }
        val handler = Handler(Looper.getMainLooper())
        handler.post(RestoreFinishRunnable(listener, result, iapv4ReceiptList))
    }

    /**
     * A successful finish logs as REQUEST_POST_PURCHASE with no request type; the listener gets
     * the marketPid back on the main thread.
     */
    fun onTransactionFinish(
        result: ResultAPI,
        marketPid: String,
        iapv4Receipt: IAPV4.IAPV4Receipt?,
        listener: IAPV4.IAPV4TransactionFinishListener?
    ) {
        LoggerImpl.v(
            "[HiveIAP] onTransactionFinish : $result\n" +
                "marketPid : $marketPid\n" +
                "iapv4Receipt : $iapv4Receipt"
        )

        if (true == result.isSuccess && null != iapv4Receipt) {
            sendPurchaseLog(
                false,
                IAPV4Network.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, iapv4Receipt
            )
        }
        val handler = Handler(Looper.getMainLooper())
        handler.post(TransactionFinishRunnable(listener, result, marketPid))
    }

    /**
     * IAPV4Receipt 를 이용해서 Analytics에 보내는 데이터를 만듭니다.
     * @param iapv4Receipt 구매정보
     * @return Analytics로 보내는 데이터 형태입니다. 없는 경우 null이 반환됩니다.
     */
    internal fun createAnalyticsRevenue(iapv4Receipt: IAPV4.IAPV4Receipt): AnalyticsImpl.AnalyticsRevenue? {
        // Returns null with no selected market, even though the receipt carries its own type.
        if (0 == selectedMarket) {
            LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog no selected market")
            return null
        }
        val analyticsRevenue = AnalyticsImpl.AnalyticsRevenue()
        // Price in micro-units, rounded: 1.99 × 1,000,000 is 1989999.99… and rounds to 1990000.
        analyticsRevenue.amountMicros = (iapv4Receipt.product.price * 1000000).roundToLong()
        analyticsRevenue.currency = iapv4Receipt.product.currency
        analyticsRevenue.description = iapv4Receipt.product.description
        // The formatter uses the default locale, so 1234.5 becomes "1,234.5" in an English locale,
        // and formattedString becomes "USD 1,234.5" for currency USD.
        val format = NumberFormat.getInstance()
        analyticsRevenue.price = format.format(iapv4Receipt.product.price)
        analyticsRevenue.formattedString = String.format(
            "%s %s",
            analyticsRevenue.currency,
            analyticsRevenue.price
        )
        analyticsRevenue.itemCount = 1
        analyticsRevenue.pid = iapv4Receipt.product.marketPid
        analyticsRevenue.title = iapv4Receipt.product.title
        try {
            when (iapv4Receipt.type) {
                // refId prefers orderId, falls back to the purchase token, and stays unset when
                // both are blank.
                IAPV4.IAPV4Type.GOOGLE_PLAYSTORE -> {
                    if (iapv4Receipt is IAPV4.IAPV4ReceiptGoogle) {
                        if (iapv4Receipt.orderId.isNotBlank()) {
                            analyticsRevenue.refId = iapv4Receipt.orderId
                        } else if (iapv4Receipt.token.isNotBlank()) {
                            analyticsRevenue.refId = iapv4Receipt.token
                        }
                    }
                }
                IAPV4.IAPV4Type.ONESTORE -> {
                    if (iapv4Receipt is IAPV4.IAPV4ReceiptOneStore) {
                        analyticsRevenue.refId = iapv4Receipt.orderId
                    }
                }
                IAPV4.IAPV4Type.HIVE_LEBI -> {
                    if (iapv4Receipt is IAPV4.IAPV4ReceiptLebi) {
                        analyticsRevenue.refId = iapv4Receipt.tradeno.toString()
                    }
                }
                else -> {
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        return analyticsRevenue
    }

    /**
     * Walks the results by index and reads the PID and receipt at the same index; an index error
     * or other exception for one entry is logged and skipped, and the full lists are still posted
     * to the listener.
     */
    fun onTransactionMultiFinish(
        resultList: ArrayList<ResultAPI>,
        marketPidList: ArrayList<String>,
        iapv4ReceiptList: ArrayList<IAPV4.IAPV4Receipt?>,
        listener: IAPV4.IAPV4TransactionMultiFinishListener?
    ) {
        LoggerImpl.v("[HiveIAP] onTransactionMultiFinish")

        for (i in resultList.indices) {
            try {
                val result = resultList[i]
                val marketPid = marketPidList[i]
                val iapv4Receipt = iapv4ReceiptList[i]
                LoggerImpl.vL(
                    "\n[HiveIAP] onTransactionMultiFinish [$i] : \n" +
                        "result : $result\n" +
                        "marketPid : $marketPid\n" +
                        "iapv4Receipt : $iapv4Receipt"
                )
                LoggerImpl.vR(
                    "\n[HiveIAP] onTransactionMultiFinish [$i] : \n" +
                        "result : $result\n" +
                        "marketPid : $marketPid\n" +
                        "iapv4Receipt : "
                )

                if (true == result.isSuccess && null != iapv4Receipt) {
                    sendPurchaseLog(
                        false,
                        IAPV4Network.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE,
                        iapv4Receipt
                    )
                }
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] onTransactionMultiFinish exception : $e")
                e.printStackTrace()
            }
        }
        val handler = Handler(Looper.getMainLooper())
        handler.post(TransactionMultiFinishRunnable(listener, resultList, marketPidList))
    }

    /**
     * Hashes vid, or uid when vid is null, with SHA-256 over its toByteArray bytes (UTF-8 by
     * default in Kotlin) and returns the digest as hex. It returns null when both ids are null or
     * hashing fails; stack traces are printed only when debug logging is on.
     */
    internal fun getObfuscatedAccountId(account: HiveLifecycle.HiveAccount): String? {
        val uid = account.vid ?: account.uid
        return uid?.let {
            val digest = try {
                val sha256Digest = MessageDigest.getInstance("SHA-256")
                sha256Digest.update(it.toByteArray())
                sha256Digest.digest()
            } catch (e: NoSuchAlgorithmException) {
                if (true == Logger.debugEnabled) {
                    e.printStackTrace()
                }
                null
            }
            catch (e: Exception) {
                if (true == Logger.debugEnabled) {
                    e.printStackTrace()
                }
                null
            }
            digest?.let { bytes -> Base64Helper.toHexString(bytes) }
        }
    }
}
