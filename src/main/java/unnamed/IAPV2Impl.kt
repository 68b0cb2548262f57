/*
 * Routes in-app purchase requests to one of several market providers held in marketProviders,
 * chosen by the integer id in selectedMarket. initialize asks the server for the market list, and
 * MarketResponseCallback then fills marketProviders and either picks selectedMarket or leaves it
 * 0. When it is 0, showMarketSelection has to let the user choose through a web dialog. Balance,
 * charge, shop, purchase and restore requests pass checkParams and a selected-market check before
 * they are handed to the provider. Purchase and restore replies go through the notify methods,
 * which send revenue analytics and post the listener call to the main looper. TransactionInfo
 * keeps a persisted transaction list, which PurchaseCheckCallback consults before it starts a
 * purchase.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import app.hive.Base64Helper
import app.hive.RequestKey
import com.prilerex.hivecore.Logger
import com.galvivo.HiveActivity
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.iapv2.IAPV2BaseMarketAPI
import com.galvivo.iapv2.IAPV2Network
import com.galvivo.iapv4.MarketProduct
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import java.io.Serializable
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.NumberFormat
import java.util.Locale
import lib.json.sput
import org.json.JSONException
import org.json.JSONObject

/**
 * Singleton whose selectedMarket, marketProviders and marketSelectInProgress are read and written
 * directly by the callback classes in this package.
 */
internal object IAPV2Impl: IAPV2BaseMarketAPI() {

    // MARK: - Fields

    object TransactionInfo : DataModel() {
        /**
         * Serializable because the whole list is stored through Android.serialize, not field by
         * field.
         */
        class Transaction: DataModel(), Serializable {
            var marketId: Int = 0
            var orderId: String? = null
            var productId: String? = null
            var marketPid: String? = null
            var gamePid: String? = null
            var receipt: String? = null
            var purchaseToken: String? = null

            /**
             * Two transactions match when they share marketId and either their orderIds or their
             * productIds are equal. Two null orderIds count as equal under Kotlin's ==, so
             * productId is then never consulted.
             */
            override fun equals(other: Any?): Boolean {
                return (other is Transaction && marketId == other.marketId && (orderId == other.orderId || productId == other.productId))
            }
        }

        /**
         * Filled from Property when the object is first touched; loadTransactions also assigns
         * this field itself.
         */
        var transactions: ArrayList<Transaction> = loadTransactions()

        /**
         * An empty in-memory list is reloaded before adding, so the save below writes the stored
         * entries plus the new one instead of replacing the stored value with a single item.
         */
        fun addTransaction(transaction: Transaction) {
            if (this.transactions.isEmpty()) {
                loadTransactions()
            }
            transactions.add(transaction)
            saveTransactions()
        }

        /**
         * Replaces the field with the persisted list and returns it; a missing, blank or
         * unreadable value yields an empty list.
         */
        fun loadTransactions(): ArrayList<Transaction> {
            val currentAppTransactions = Property.INSTANCE.getValue("iap.purchase_transaction_info")
            if (currentAppTransactions.isNullOrBlank()) {
                transactions = arrayListOf()
            } else {
                try {
                    @Suppress("UNCHECKED_CAST")
                    transactions = Android.deserialize(currentAppTransactions) as ArrayList<Transaction>
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] Transaction load failed. $e")
                    transactions = arrayListOf()
                }
            }

            return transactions
        }

        fun saveTransactions(): String?
        {
            val result = Android.serialize(this.transactions)
            // A null or blank serialization leaves the previously stored value untouched; the
            // serialized string, or null, is returned either way.
            if (result?.isNotBlank() == true)
            {
                Property.INSTANCE.setValue("iap.purchase_transaction_info", result)
                Property.INSTANCE.writeProperties()
            }

            return result
        }
    }

    // market id of the selected IAP.IAPType, 0 when no market is selected
    @JvmField
    var selectedMarket = 0
    /**
     * Keyed by IAPType.value, so the same integer as selectedMarket; MarketResponseCallback
     * registers one provider per market in the server response.
     */
    var marketProviders: SparseArray<IAPV2BaseMarketAPI> = SparseArray()
    /**
     * Web page used by showMarketSelection; set from the market response, and a null or blank
     * value makes showMarketSelection fail.
     */
    var marketSelectUrl: String? = null
    /**
     * Set when the selection dialog is launched and cleared by PaymentSchemeCallback, so that a
     * second showMarketSelection call gets IN_PROGRESS instead of opening another dialog.
     */
    var marketSelectInProgress = false

    // MARK: - Internal Methods
    fun hashAccount(account: HiveLifecycle.HiveAccount): String? {
        // Hashes vid, or uid when vid is null, as UTF-8 with SHA-256 and returns the digest in hex
        // through Base64Helper.toHexString. It returns null when both ids are null or when no
        // digest could be computed.
        val key = account.vid ?: account.uid
        var hash: String? = null
        key?.let {
            val bytes = it.toByteArray(Charsets.UTF_8)
            var digest: ByteArray? = null
            try {
                val md = MessageDigest.getInstance("SHA-256")
                md.update(bytes)
                digest = md.digest()
            } catch (e: NoSuchAlgorithmException) {
                if (Logger.debugEnabled) e.printStackTrace()
            } catch (e: Exception) {
                if (Logger.debugEnabled) e.printStackTrace()
            }

            if (digest != null) hash = Base64Helper.toHexString(digest)
        }

        return hash
    }

    /**
     * Reports only the first failing check, in this order: module initialized, a non-blank
     * AuthImpl access token, then the selected provider initialized. With selectedMarket 0 the
     * last check is skipped, so callers test selectedMarket themselves.
     */
    fun checkParams(name: String, callback: Any?): ResultAPI {
        LoggerImpl.i("[HiveIAP] checkParams: $name");

        var result: ResultAPI?
        if (!isInitialized()) {
            LoggerImpl.e("[HiveIAP] $name need initialize");
            result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] $name need initialize")
        } else if (AuthImpl.account.accessToken.isNullOrBlank()) {
            LoggerImpl.e("[HiveIAP] $name need login");
            result = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.IAPNeedLogin, "[HiveIAP] $name need login")
        } else if (selectedMarket != 0 && marketProviders[selectedMarket]?.isInitialized() != true) {
            LoggerImpl.e("[HiveIAP] $name need market initialize");
            result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] $name need initialize")
        } else {
            result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] success")
        }

        return result
    }

    /**
     * Passes no product or pid on, so no revenue event is sent, and the listener gets a receipt
     * holding only additionalInfo.
     */
    fun replyPurchase(resultAPI: ResultAPI, marketProduct: MarketProduct?, listener: InternalPurchaseListener) {
        notifyPurchaseFinish(resultAPI, null, null, null, listener)
    }

    /**
     * All lists passed on are null, so the restore listener receives an empty receipt list.
     */
    fun replyRestore(resultAPI: ResultAPI, marketProducts: ArrayList<MarketProduct>?, listener: InternalRestoreListener) {
        notifyRestoreFinish(resultAPI, null, null, null, null, listener)
    }

    /**
     * Analytics run synchronously on the calling thread; the listener is reached later, on the
     * main thread, through PurchaseFinishRunnable.
     */
    fun notifyPurchaseFinish(resultAPI: ResultAPI,
                             marketProduct: MarketProduct?,
                             gameProduct: com.galvivo.IAP.IAPProduct?,
                             pid: String?,
                             listener: InternalPurchaseListener) {
        LoggerImpl.vL("[HiveIAP] onPurchaseFinish \nResultAPI: $resultAPI \nMarketProduct: $marketProduct \nResponsePurchase: ${gameProduct ?: resultAPI}\n")

        LoggerImpl.vR("[HiveIAP] onPurchaseFinish \nResultAPI: $resultAPI \nMarketProduct: $marketProduct \nResponsePurchase: $resultAPI\n")

        // Revenue is reported only for a successful result that carries a market product.
        if (resultAPI.isSuccess && marketProduct != null) {
            sendRevenueAnalytics(marketProduct)
        }

        Handler(Looper.getMainLooper()).post(PurchaseFinishRunnable(listener, resultAPI, gameProduct, pid))
    }

    fun notifyRestoreFinish(resultAPI: ResultAPI,
                            marketProducts: ArrayList<MarketProduct>?,
                            gameProducts: ArrayList<com.galvivo.IAP.IAPProduct>?,
                            receipts: ArrayList<String>?,
                            purchaseTokens: ArrayList<String>?,
                            listener: InternalRestoreListener) {
        LoggerImpl.v("[HiveIAP] onRestoreFinish: $resultAPI");

        if (resultAPI.isSuccess && marketProducts != null) {
            sendRevenueAnalytics(*marketProducts.toTypedArray())
        }

        // Every list is forwarded as received; RestoreFinishRunnable pairs them by index on the
        // main thread.
        Handler(Looper.getMainLooper()).post(RestoreFinishRunnable(listener, resultAPI, marketProducts, gameProducts, receipts, purchaseTokens))
    }

    /**
     * Builds and sends one revenue event per product. No selected market, or a product whose game
     * pid cannot be found, returns from the whole call, so products after it are not reported.
     */
    fun sendRevenueAnalytics(vararg marketProducts: MarketProduct) {
        for (product in marketProducts) {
            val pid = product.marketPid

            if (selectedMarket == 0) {
                LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog no selected market");
                return
            }

            // Maps the market pid back to the game product through the selected provider's loaded
            // product info.
            val gameProduct = marketProviders[selectedMarket].getProductInfoByMarketPid(pid)
            val gamePid = gameProduct?.gamePid
            if (gamePid == null) {
                LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog - Not found game pid for market pid:$pid")
                return
            }

            val revenue = AnalyticsImpl.AnalyticsRevenue()
            // Price is converted to micros and truncated by toLong: a price of 2.5 gives 2500000.
            revenue.amountMicros = (product.marketPrice * 1.0e+6).toLong()
            revenue.currency = product.marketCurrency
            revenue.description = product.marketDescription
            try
            {
                // Formats with the default locale, so 1234.5 becomes "1,234.5" under a US locale
                // and, with currency "USD", formattedString "USD 1,234.5". If formatting throws,
                // both stay unset and the event is still sent.
                revenue.price = NumberFormat.getInstance().format(product.marketPrice)
                revenue.formattedString = String.format("%s %s", revenue.currency, revenue.price)
            }
            catch (e: Exception)
            {
                LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog - price format exception: $e");
            }
            revenue.itemCount = 1
            revenue.pid = gamePid
            revenue.title = product.marketTitle

            // refId is taken from the receipt JSON in the order orderId, then purchaseToken, then
            // txid. A receipt that is not JSON, or that has none of these keys, leaves refId
            // unset.
            product.receipt?.let {
                try
                {
                    val jsonObject = JSONObject(it)
                    if (jsonObject.has("orderId"))
                        revenue.refId = jsonObject.optString("orderId")
                    else if (jsonObject.has("purchaseToken"))
                        revenue.refId = jsonObject.optString("purchaseToken")
                    else if (jsonObject.has("txid"))
                        revenue.refId = jsonObject.optString("txid")
                }
                catch (e: Exception)
                {
                    LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog - receipt format exception: $e");
                }
            }
            AnalyticsImpl.sendRevenueEvent(revenue)
        }
    }

    // MARK: - Public Methods override

    override fun onDestroy(activity: Activity) {
        // Destroys every registered provider, then clears selectedMarket and the initialized flag
        // so later requests fail checkParams until initialize runs again; marketProviders itself
        // is not emptied.
        LoggerImpl.v("[HiveIAP] destroy")

        for (i in 0 until marketProviders.size()) {
            marketProviders.valueAt(i)?.onDestroy(activity)
        }

        selectedMarket = 0

        isInitialized = false

        super.onDestroy(activity)
    }

    override fun onPause(activity: Activity) {
        // Providers are paused before super here, whereas onResume calls super first and resumes
        // the providers afterwards.
        if (isInitialized()) {
            LoggerImpl.v("[HiveIAP] pause")
            for (i in 0 until marketProviders.size()) {
                marketProviders.valueAt(i)?.onPause(activity)
            }
        }
        super.onPause(activity)
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        if (isInitialized()) {
            LoggerImpl.v("[HiveIAP] resume")

            for (i in 0 until marketProviders.size()) {
                marketProviders.valueAt(i)?.onResume(activity)
            }
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Each result is passed to every registered provider whatever its requestCode.
        if (isInitialized()) {
            LoggerImpl.v("[HiveIAP] onActivityResult")

            for (i in 0 until marketProviders.size()) {
                marketProviders.valueAt(i)?.onActivityResult(activity, requestCode, resultCode, data)
            }
        }
        super.onActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * Needs either AuthImpl or AuthV4Impl to be ready; otherwise the failure reaches the listener
     * asynchronously through MarketInitFailRunnable. On the network path, MarketResponseCallback
     * sets up the providers and replies to the listener.
     */
    override fun initialize(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.v("[HiveIAP] initialize")

        val handler = Handler(Looper.getMainLooper())

        if (!(AuthImpl.isInitialize || AuthV4Impl.isSetup)) {
            isInitialized = false
            handler.post(MarketInitFailRunnable(listener))
            return
        }

        IAPV2Network.market(MarketResponseCallback(this, handler, listener))
    }

    /**
     * Failures here call the listener synchronously with a balance of 0, while getShopInfo posts
     * its failures to the main looper.
     */
    override fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] getBalanceInfo")

        val error = checkParams("balance", listener)
        if (error.isFailure) {
            listener.onIAPBalance(error, 0)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] balance no selected market");
            listener.onIAPBalance(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket,
                "[HiveIAP] getBalanceInfo need initialize, shop or showPayment API"), 0);
            return
        }

        // With a market selected and checkParams passed, the provider for that id handles the
        // request and the reply.
        marketProviders[selectedMarket].getBalanceInfo(listener)
    }

    /**
     * Same gate as getBalanceInfo: checkParams first, then a selected market, each failing
     * synchronously with 0.
     */
    override fun showCharge(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] showCharge")

        val error = checkParams("showCharge", listener)
        if (error.isFailure) {
            listener.onIAPBalance(error, 0)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] showCharge no selected market");
            listener.onIAPBalance(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket,
                "[HiveIAP] showCharge need initialize, shop or showPayment API"), 0);
            return
        }

        marketProviders[selectedMarket].showCharge(listener)
    }

    /**
     * A failed check or a blank location code is reported through a posted runnable, so the
     * listener never runs inside this call.
     */
    override fun getShopInfo(locationCode: String, listener: com.galvivo.IAP.IAPShopInfoListener) {
        LoggerImpl.v("[HiveIAP] shopInfo locationCode: $locationCode")

        val handler = Handler(Looper.getMainLooper())
        val error = checkParams("shopInfo", listener)
        if (error.isFailure) {
            handler.post(ShopInfoFailRunnable(listener, error))
            return
        }
        if (locationCode.isBlank()) {
            LoggerImpl.e("[HiveIAP] shopInfo locationCode is empty")
            handler.post(ShopInfoEmptyCodeRunnable(listener))
            return
        }

        // Normalized with Locale.US so that the result does not depend on the device locale: "ab"
        // becomes "AB".
        val uppercaseLocationCode = locationCode.uppercase(Locale.US)

        // Without a market, the user chooses one first, and ShopInfoMarketListener resumes the
        // shop request afterwards with the uppercased code.
        if (selectedMarket == 0) {
            LoggerImpl.v("[HiveIAP] no selected market")

            showMarketSelection(ShopInfoMarketListener(handler, uppercaseLocationCode, listener))
            return
        }

        marketProviders[selectedMarket].getShopInfo(uppercaseLocationCode, listener)
    }

    /**
     * Shop info for pid must already be loaded in the selected provider. The server purchase check
     * then decides, in PurchaseCheckCallback, whether the market purchase goes ahead.
     */
    override fun purchase(pid: String, listener: InternalPurchaseListener) {
        LoggerImpl.v("[HiveIAP] purchase pid: $pid, additionalInfo: ${listener.additionalInfo}")

        val error = checkParams("purchase", listener)
        if (error.isFailure)
        {
            replyPurchase(error, null, listener)
            return
        }

        if (pid.isBlank())
        {
            LoggerImpl.e("[HiveIAP] purchase pid is empty");
            replyPurchase(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPInvalidParamEmptyMarketPID, "[HiveIAP] purchase need pid"), null, listener)
            return
        }

        if (selectedMarket == 0)
        {
            LoggerImpl.w("[HiveIAP] purchase no selected market");
            replyPurchase(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket,
                "[HiveIAP] purchase need initialize, shop or showPayment API"), null, listener)
            return
        }

        val purchaseProduct = marketProviders[selectedMarket].getProductInfo(pid)
        if (purchaseProduct == null) {
            LoggerImpl.e("[HiveIAP] purchase check error: need shop info for pid: $pid");
            replyPurchase(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPEmptyProduct,
                "[HiveIAP] purchase check error: need shop info for pid: $pid"), null, listener)
            return
        }

        // The request sends the price and currency of the cached product along with pid.
        val paramJson = JSONObject();
        try {
            paramJson.put("pid", pid);
            paramJson.put("price", purchaseProduct.price);
            paramJson.put("currency", purchaseProduct.currency);
        } catch (e: JSONException) {
            LoggerImpl.e("[HiveIAP] purchase pid error");
            replyPurchase(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPPurchaseParamJsonException,
                "[HiveIAP] purchase pid error: $pid"), null, listener)
            return
        }

        IAPV2Network.purchaseCheck(paramJson, PurchaseCheckCallback(pid, listener))
    }

    override fun restore(listener: InternalRestoreListener) {
        LoggerImpl.v("[HiveIAP] restore")

        val error = checkParams("restore", listener)
        if (error.isFailure)
        {
            replyRestore(error, null, listener)
            return
        }

        if (selectedMarket == 0)
        {
            LoggerImpl.w("[HiveIAP] purchase no selected market");
            replyRestore(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket,
                "[HiveIAP] restore need initialize, shop or showPayment API"), null, listener)
            return
        }

        // Restore is handed entirely to the provider, which delivers its own result to the
        // listener.
        marketProviders[selectedMarket].restore(listener)
    }

    override fun showMarketSelection(listener: com.galvivo.IAP.IAPMarketInfoListener) {
        LoggerImpl.v("[HiveIAP] showMarketSelection")

        // Read before the checks; if the dialog opens, this captured value is what it loads.
        val paymentUrl = marketSelectUrl

        if (!isInitialized)
        {
            LoggerImpl.e("[HiveIAP] showMarketSelection need initialize");
            listener.onIAPMarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotInitialize,
                "[HiveIAP] showMarketSelection need initialize"), null);
            return
        }

        // When a known market (id 1, 2 or 3) is already selected, success is returned at once with
        // just that type and no dialog is shown. Any other non-zero id falls through to the
        // dialog.
        if (selectedMarket != 0)
        {
            LoggerImpl.i("[HiveIAP] showMarketSelection auto selected: $selectedMarket")

            val iapShopInfo = when (selectedMarket) {
                1 -> com.galvivo.IAP.IAPType.APPLE_APPSTORE
                2 -> com.galvivo.IAP.IAPType.GOOGLE_PLAYSTORE
                3 -> com.galvivo.IAP.IAPType.HIVE_LEBI
                else -> null
            }

            if (iapShopInfo != null)
            {
                arrayListOf<com.galvivo.IAP.IAPType>().let {
                    it.add(iapShopInfo)
                    listener.onIAPMarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), it)
                }

                return
            }
        }

        if (paymentUrl.isNullOrBlank())
        {
            listener.onIAPMarketInfo(
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPEmptyMarketURL, "Market selection URL is empty or null"), null)
            return
        }

        // Checked after the URL test, so an empty URL fails without touching the flag.
        if (marketSelectInProgress)
        {
            listener.onIAPMarketInfo(
                ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressMarketSelection, "ShowPayment is already in progress"), null)
            return
        }
        // Stays true until PaymentSchemeCallback.invoke clears it when the dialog returns a URL.
        marketSelectInProgress = true

        val hiveLanguage = ConfigurationImpl.hiveLanguage
        val language = Android.getLanguage()

        val paramJson = JSONObject()
        try {
            // Blank or null languages are sent as empty strings, not left out.
            paramJson.sput(RequestKey.KEY_game_language, if (hiveLanguage.isNullOrBlank()) "" else hiveLanguage)
            paramJson.sput(RequestKey.KEY_language, if (language.isNullOrBlank()) "" else language)
        } catch (je: JSONException) {
            LoggerImpl.w("[HiveIAP] showPayment create param failed, json exception. : $je")
        }
        val param = paramJson.toString()
        val handler = Handler(Looper.getMainLooper())

        Intent().let {
            val shouldClearBackground = true
            it.putExtra("hive_ui_clear_background", shouldClearBackground)

            // PaymentDialogLifecycle opens the web dialog once the UI activity is created, and
            // PaymentSchemeCallback turns its result into the listener call.
            HiveUiActivity.launch(HiveActivity.recentActivity, it, PaymentDialogLifecycle(paymentUrl, param, handler, listener))
        }
    }

    // MARK: - Internal Methods override for using the result delivery
    class InternalRestoreListener(val receiptListener: com.galvivo.IAP.IAPRestoreReceiptListener?) {
        /**
         * The three lists are paired by index, so receipts and purchaseTokens must be at least as
         * long as gameProducts or the loop throws. If any list is null the listener gets an empty
         * list, and a null receiptListener receives nothing.
         */
        fun deliverReceipts(resultAPI: ResultAPI, gameProducts: ArrayList<com.galvivo.IAP.IAPProduct>?, receipts: ArrayList<String>?, purchaseTokens: ArrayList<String>?) {
            val iapReceipts = ArrayList<com.galvivo.IAP.IAPReceipt>()
            if (gameProducts != null && receipts != null && purchaseTokens != null) {
                for (i in 0..gameProducts.size-1) {
                    iapReceipts.add(com.galvivo.IAP.IAPReceipt(gameProducts[i], receipts[i], purchaseTokens[i]))
                }
            }

            receiptListener?.onIAPRestoreReceipt(resultAPI, iapReceipts)
        }
    }

    /**
     * additionalInfo from the purchase request is copied into the receipt by
     * PurchaseFinishRunnable.
     */
    class InternalPurchaseListener(val additionalInfo: String?, val receiptListener: com.galvivo.IAP.IAPPurchaseReceiptListener?)

    // MARK: - Data Holder
    class IAPV2Market(jsonMarketInfo: String?) {
        /**
         * Built from one market entry of the server response. It throws JSONException for blank
         * input, a missing or unknown market_id, or a missing market_pid_list. For example
         * {"market_id":2,"market_pid_list":["a","b"]} gives GOOGLE_PLAYSTORE, marketAppId "" and
         * pids [a, b].
         */
        var marketType: com.galvivo.IAP.IAPType
        var marketAppId: String
        var marketPidList: ArrayList<String>
        var originalJson: String

        init {
            if (jsonMarketInfo.isNullOrBlank()) {
                throw JSONException("jsonMarketInfo is null")
            }
            originalJson = jsonMarketInfo
            val jsonObject = JSONObject(jsonMarketInfo)

            marketType = when (jsonObject.getInt("market_id")) {
                1 -> com.galvivo.IAP.IAPType.APPLE_APPSTORE
                2 -> com.galvivo.IAP.IAPType.GOOGLE_PLAYSTORE
                3 -> com.galvivo.IAP.IAPType.HIVE_LEBI
                else -> throw JSONException("jsonMarketInfo - market_id is not IAPType")
            }
            marketAppId = jsonObject.optString("market_app_id")
            val jsonArray = jsonObject.optJSONArray("market_pid_list")
                ?: throw JSONException("Invalid market pid list")
            val pidList = ArrayList<String>(jsonArray.length())
            for (i in 0 until jsonArray.length()) {
                pidList.add(jsonArray.getString(i))
            }
            marketPidList = pidList
        }

        /**
         * A JSONException while building the text is ignored, so the output may hold only the
         * fields put before it.
         */
        override fun toString(): String {
            return with(StringBuffer()) {
                append("IAPMarket ")
                append(JSONObject().apply {
                    try {
                        put("marketId", marketType)
                        put("marketAppId", marketAppId)
                        put("marketPidList", marketPidList)
                        put("originalJson", originalJson)
                    } catch (e: JSONException) {
                    }
                }.toString())
                append("\n")
            }.toString()
        }
    }
}
