package com.galvivo

import android.os.Handler
import android.os.Looper

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.DataModel
import com.galvivo.iapv2.IAPV2Network

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import unnamed.IAPV2Impl
import unnamed.MarketInitFailRunnable
import unnamed.MarketResponseCallback

/**
 * IAP(In app purchase) interface
 */
object IAP {
    /**
     * This resolves to "IAP" and tags the API call and return logs.
     */
    val TAG: String = this::class.java.simpleName

    //---------------------------------------------
    // Public Classes
    //---------------------------------------------

    class  IAPShop : DataModel{

        // The shop location code that requested from the server
        var locationCode: String? = null

        // The shop id
        var shopId: Int = 0

        // The shop type
        var shopType: String? = null

        // Whether the badge is shown
        var badgeExist: Boolean = false

        // The badge image URL
        var badgeImageUrl: String? = null

        // The shop information's origin string which is in JSON format
        var originalJson: String? = null

        // The shop product list
        var productList: List<IAPProduct>? = null

        //---------------------------------------------
        // Public Constructor
        //---------------------------------------------
        /**
         * Default constructor
         */
        constructor() {

        }

        constructor(
            locationCode: String?,
            shopId:Int,
            shopType: String?,
            badgeExist: Boolean,
            badgeImageUrl: String?,
            originalJson:String?,
            productList: List<IAPProduct>?
        ) {
            // The product list is stored by reference, so later changes to the caller's list show
            // through this shop.
            this.locationCode = locationCode
            this.shopId = shopId
            this.shopType = shopType
            this.badgeExist = badgeExist
            this.badgeImageUrl = badgeImageUrl
            this.originalJson = originalJson
            this.productList = productList
        }

        /**
         * This constructor converts a json string to a IapShop object.
         *
         * @param jsonShopInfo String of shop information in json format
         * @throws JSONException
         */
        @Throws(JSONException::class)
        constructor(jsonShopInfo: String?) {
            // Blank input such as "  " is rejected before parsing, with the same exception as
            // null.
            if (jsonShopInfo == null || jsonShopInfo.isNullOrBlank()) {
                throw JSONException("jsonShopInfo is null")
            }

            originalJson = jsonShopInfo

            // Invalid JSON throws from JSONObject. Missing keys do not throw: optString gives ""
            // and optInt gives 0.
            val jsonObject = JSONObject(jsonShopInfo)
            this.locationCode = jsonObject.optString("location_code")
            this.shopId = jsonObject.optInt("shop_id")
            this.shopType = jsonObject.optString("type")
            // Any nonzero badge counts as shown. For example, 1 or -1 give true, while 0, a
            // missing key or a non-numeric value give false.
            this.badgeExist = jsonObject.optInt("badge") != 0
            this.badgeImageUrl = jsonObject.optString("badge_img_url")
            // If product_list is missing or not an array, createProductList throws, so the whole
            // shop fails to parse.
            this.productList = createProductList(jsonObject.optJSONArray("product_list"))
        }

        //---------------------------------------------
        // Public Methods
        //---------------------------------------------
        /**
         * This method creates a shop product list with JSONArray
         * @throws JSONException
         */
        @Throws(JSONException::class)
        fun createProductList(array: JSONArray?): List<IAPProduct> {
            if (array == null) {
                throw JSONException("Invalid shop product list")
            }
            // An empty array yields an empty list, never null.
            val count = array.length()
            val list: MutableList<IAPProduct> =
                ArrayList(count)
            if (count > 0) {
                var i = 0
                while (i < count) {
                    // Each element is serialized and parsed again by IAPProduct. An element that
                    // is not an object makes getJSONObject throw, which aborts the whole list. An
                    // empty object "{}" still parses, with every string property set to "".
                    val product =
                        IAPProduct(array.getJSONObject(i).toString())
                    list.add(product)
                    i++
                }
            }
            return list
        }

        //---------------------------------------------
        // Public Override Methods
        //---------------------------------------------
        override fun toString(): String {
            val stringBuilder = StringBuilder()
            stringBuilder.append("[IAPShop]")
            stringBuilder.append("\n    locationCode: $locationCode")
            stringBuilder.append("\n    shopId: $shopId")
            stringBuilder.append("\n    shopType: $shopType")
            stringBuilder.append("\n    badgeExist: $badgeExist")
            stringBuilder.append("\n    badgeImageUrl: $badgeImageUrl")
            stringBuilder.append("\n    productList: ")
            // A null list prints only the "productList:" label.
            if (productList != null) {
                for (product in productList!!) {
                    stringBuilder.append("\n$product")
                }
            }
            stringBuilder.append("\n")
            return stringBuilder.toString()
        }
    }

    /**
     * The class of IAPReceipt
     *
     * It's value object for IAP purchasing result information.
     */
    class IAPReceipt : DataModel {
        //---------------------------------------------
        // Public Member Variables
        //---------------------------------------------
        // The purchase product information
        var product: IAPProduct? = null

        // The transaction id of the purchase
        var iapTransactionId: String? = null

        // The additional information
        var additionalInfo: String? = null

        //---------------------------------------------
        // Public Constructor
        //---------------------------------------------
        constructor() {}

        /**
         * Overloading constructor of IAPReceipt
         *
         * @param product IAPProduct
         * @param iapTransactionId Market tid
         * @param additionalInfo Add description
         */
        constructor(product: IAPProduct?, iapTransactionId: String?, additionalInfo: String?) {
            this.product = product
            this.iapTransactionId = iapTransactionId
            this.additionalInfo = additionalInfo
        }

        //---------------------------------------------
        // Public Override Methods
        //---------------------------------------------
        override fun toString(): String {
            val stringBuilder = StringBuilder()
            stringBuilder.append("[IAPReceipt]")
            stringBuilder.append("\n    product: $product")
            stringBuilder.append("\n    iapTransactionId: $iapTransactionId")
            stringBuilder.append("\n    additionalInfo: $additionalInfo")
            stringBuilder.append("\n")
            return stringBuilder.toString()
        }
    }

    /**
     * The class of IAPProduct
     *
     * It's value object for IAP product information.
     */
    class IAPProduct : DataModel {

        //---------------------------------------------
        // Public Member Variables
        //---------------------------------------------
        // The product id of IAP you defined in the game
        var gamePid: String

        // The product id in the market
        var marketPid: String

        // The product currency
        var currency: String

        // The product price
        var price: Double = 0.0

        // The product price string including the currency type
        var displayPrice: String

        // The IAP product information's origin string which is in JSON format
        var originalJson: String? = null

        //---------------------------------------------
        // Public Constructor
        //---------------------------------------------
        /**
         * This constructor converts a json string to a IapProduct object.
         *
         * @param jsonProductInfo String of product information in json format
         * @throws JSONException
         */
        @Throws(JSONException::class)
        constructor(jsonProductInfo: String?) {
            // Blank text is rejected with the same message as null, and invalid JSON throws from
            // JSONObject.
            if (jsonProductInfo == null || jsonProductInfo.isNullOrBlank()) {
                throw JSONException("jsonProductInfo is null")
            }
            originalJson = jsonProductInfo

            val jsonObject = JSONObject(jsonProductInfo)
            // optString returns "" for missing keys, so these non-null properties are always
            // assigned.
            this.gamePid = jsonObject.optString("pid")
            this.marketPid = jsonObject.optString("market_pid")
            this.currency = jsonObject.optString("currency")
            // A missing or non-numeric price becomes 0.0. A numeric string such as "1.99" is
            // converted to 1.99.
            this.price = jsonObject.optDouble("price", 0.0)
            this.displayPrice = jsonObject.optString("display_price")
        }

        //---------------------------------------------
        // Public Override Methods
        //---------------------------------------------
        override fun toString(): String {
            val stringBuilder = StringBuilder()
            stringBuilder.append("[IAPProduct]")
            stringBuilder.append("\n    gamePid: $gamePid")
            stringBuilder.append("\n    marketPid: $marketPid")
            stringBuilder.append("\n    currency: $currency")
            stringBuilder.append("\n    price: $price")
            stringBuilder.append("\n    displayPrice: $displayPrice")
            stringBuilder.append("\n")
            return stringBuilder.toString()
        }
    }

    //---------------------------------------------
    // Public Enumerations
    //---------------------------------------------
    /**
     * The enum of Market Type
     */
    enum class IAPType constructor(val value: Int) {
        /**
         * Apple's App Store
         */
        APPLE_APPSTORE(1),

        /**
         * Google's Play Store
         */
        GOOGLE_PLAYSTORE(2),

        /**
         * Hive's Lebi
         */
        HIVE_LEBI(3);

        /**
         * The market number as text, for example GOOGLE_PLAYSTORE gives "2".
         */
        val stringValue: String
            get() = value.toString()
    }

    //---------------------------------------------
    // Public Interfaces
    //---------------------------------------------
    /**
     * Callback for IAP market information
     *
     */
    interface IAPMarketInfoListener {
        /**
         * Receives market information and whether or not it is selectable for IAP.
         *
         * @param result The result model
         * @param iapTypeList [IAPType] List of available markets
         */
        fun onIAPMarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAPType>?)
    }

    /**
     * Callback for purchasing information
     *
     */
    interface IAPPurchaseReceiptListener {
        /**
         * Receives the result of purchasing.
         *
         * @param result The result model
         * @param iapReceipt Payment information. See IAPReceipt for details.
         */
        fun onIAPPurchaseReceipt(result: ResultAPI, iapReceipt: IAPReceipt)
    }

    /**
     * Callback for restoring purchase information
     *
     */
    interface IAPRestoreReceiptListener {
        /**
         * Receives the result of restoring.
         *
         * @param result The result model
         * @param receiptList List of restored payment receipts.
         */
        fun onIAPRestoreReceipt(result: ResultAPI, receiptList: ArrayList<IAPReceipt>)
    }

    /**
     * Callback interface to BalanceInfo
     *
     */
    interface IAPBalanceInfoListener {

        /**
         * Receive balance information
         *
         * @param result The result model
         * @param balance Current balance information
         */
        fun onIAPBalance(result: ResultAPI, balance: Int)
    }

    /**
     * The callback interface for shop information
     */
    interface IAPShopInfoListener {
        /**
         * Receive shop information
         *
         * @param result [ResultAPI] the success and failure result
         * @param iapShop [IAPShop] the shop information
         */
        fun onIAPShopInfo(result: ResultAPI, iapShop: IAPShop?, balance: Int)
    }

    /**
     * The market currently selected for IAP.
     */
    val selectedMarket: Int
        get() = IAPV2Impl.selectedMarket

    /**
     * This method confirms that the IAP is initialized successfully and
     * receives information of the market types the IAP can process.
     *
     * @param listener IAPMarketInfoListener that is called when this method finishes
     */
    fun initialize(listener: IAPMarketInfoListener) {
        val format = "listener = %s"
        val args = arrayOf<Any?>(listener)
        val log = String.format(format, *args)
        LoggerImpl.apiCalledLog(TAG, log)
        LoggerImpl.v("[HiveIAP] initialize")
        // The not-initialized result is posted to the main looper rather than called
        // synchronously, and the same handler goes to the market callback.
        val handler = Handler(Looper.getMainLooper())
        // IAP needs Auth or AuthV4 to be set up before the market can be requested
        if (!AuthImpl.isInitialize && !AuthV4Impl.isSetup) {
            // A failed check resets the flag even if an earlier initialize succeeded.
            IAPV2Impl.isInitialized = false
            handler.post(MarketInitFailRunnable(listener))
        } else {
            // Either Auth or AuthV4 being ready is enough to request the market list.
            IAPV2Network.market(MarketResponseCallback(IAPV2Impl, handler, listener))
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This method purchase the selected market payment.
     *
     * @param gamePid the product's Id
     * @param additionalInfo the additional information
     * @param listener IAPPurchaseReceiptListener There is a callback function that is executed when this method finished.
     */
    fun purchase(gamePid: String, additionalInfo: String?, listener: IAPPurchaseReceiptListener) {
        val log = String.format(
            "pid = %s, additionalInfo = %s, listener = %s",
            *arrayOf(gamePid, additionalInfo ?: "", listener)
        )
        LoggerImpl.apiCalledLog(TAG, log)
        // additionalInfo goes to the listener wrapper, not to the purchase request itself.
        IAPV2Impl.purchase(gamePid, IAPV2Impl.InternalPurchaseListener(additionalInfo, listener))
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This method fetch purchases have not completed yet to verify submitted yet.
     *
     * @param listener IAPRestoreReceiptListener There is a callback function that is executed when this method finished.
     */
    fun restoreReceipt(listener: IAPRestoreReceiptListener) {
        // The listener is logged through its toString.
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        IAPV2Impl.restore(IAPV2Impl.InternalRestoreListener(listener))
        LoggerImpl.apiCalledLog(TAG, "")
    }

    /**
     * This method fetches balance information.
     *
     * @param listener IAPBalanceInfoListener There is a callback function that is executed when this method finished.
     */
    fun getBalanceInfo(listener: IAPBalanceInfoListener) {
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        // The listener is handed to IAPV2Impl unwrapped, unlike purchase and restore.
        IAPV2Impl.getBalanceInfo(listener)
        LoggerImpl.apiCalledLog(TAG, "")
    }

    /**
     * Gets the shop information for the given location and calls [IAPShopInfoListener.onIAPShopInfo].
     *
     * @param locationCode Shop location to return [IAPProduct]
     * @param listener IAPShopInfoListener that is called when this method finishes
     */
    fun getShopInfo(locationCode: String, listener: IAPShopInfoListener) {
        val format = "locationCode = %s, listener = %s"
        val args = arrayOf<Any?>(locationCode, listener)
        val log = String.format(format, *args)
        LoggerImpl.apiCalledLog(TAG, log)
        // locationCode is passed as given; the listener gets the parsed shop together with a
        // balance.
        IAPV2Impl.getShopInfo(locationCode, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This method shows the charging popup.
     *
     * @param listener [IAPBalanceInfoListener] that is called when this method finishes
     */
    fun showCharge(listener: IAPBalanceInfoListener) {
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        IAPV2Impl.showCharge(listener)
        LoggerImpl.apiCalledLog(TAG, "")
    }

    /**
     * This method shows the market list selection mode for IAP.
     *
     * @param listener [IAPMarketInfoListener] that is called when this method finishes
     */
    fun showMarketSelection(listener: IAPMarketInfoListener) {
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        IAPV2Impl.showMarketSelection(listener)
        LoggerImpl.apiCalledLog(TAG, "")
    }
}
