/*
 * Exposes one entry point for in-app purchases across several stores. Each callback API logs its
 * arguments, hands the call to IAPV4Impl, then logs its return, so results reach the caller only
 * through the listener interfaces declared here. IAPV4Type turns the numeric market id kept by
 * IAPV4Impl into an enum entry. The receipt classes wrap a store's purchase object around an
 * IAPV4Product, and each subclass supplies its own store-specific hiveiapReceipt string. The base
 * receipt adds account, configuration and device data, then Base64-encodes the whole as
 * bypassInfo, built once on first use. The Wechat settings and useGoogleAccountId hold no state of
 * their own and read or write straight through to LebiOnWXPay and IAPV4Impl.
 */
package com.galvivo

import android.util.Base64
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserData
import com.android.billingclient.api.Purchase
import com.gaa.sdk.iap.PurchaseData
import com.prilerex.hivecore.Configuration
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.google.PlayStoreProduct
import com.galvivo.iapv4.lebi.LebiOnWXPay
import com.galvivo.iapv4.lebi.LebiStorePurchaseInfo
import com.galvivo.standalone.HiveLifecycle
import java.util.ArrayList
import lib.util.putParam
import org.json.JSONException
import org.json.JSONObject
import app.hive.RequestKey

object IAPV4 {

    /**
     * Each entry carries the numeric market id that findValue matches against and that
     * getSelectedMarket receives from IAPV4Impl.selectedMarket.
     */
    enum class IAPV4Type(val value:Int) {
        NOT_SELECTED		(0), // 선택되지 않음
        APPLE_APPSTORE		(1), // AppStore
        GOOGLE_PLAYSTORE	(2), // PlayStore
        HIVE_LEBI			(3), // Hive 빌페이
        ONESTORE			(4), // OneStore(모바일)
        AMAZON_APPSTORE		(5), // Amazon AppStore
        SAMSUNG_GALAXYSTORE	(6), // Samsung GalaxyStore
        HUAWAI_APPGALLERY   (7);

        /**
         * Decimal text of the market id, so GOOGLE_PLAYSTORE gives "2" and NOT_SELECTED gives "0".
         */
        val stringValue:String
            get() {
                return value.toString()
            }

        companion object {
            /**
             * Scans the entries in declaration order and returns the first one whose value equals
             * marketId. An unknown id such as 9 or -1 falls through to NOT_SELECTED instead of
             * throwing, so callers cannot tell an unknown id from an explicit 0.
             */
            fun findValue(marketId:Int) : IAPV4Type {
                for (type in values()) {
                    if (type.value == marketId)
                        return type
                }
                return NOT_SELECTED
            }
        }
    }

    interface IAPV4ProductInfoListener {
        /**
         * Besides the product list, which may be null, the callback also carries a balance value.
         */
        fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance:Int)
    }

    interface IAPV4MarketInfoListener {
        fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList:ArrayList<IAPV4Type>?)
    }

    interface IAPV4BalanceInfoListener {
        fun onIAPV4Balance(result: ResultAPI, balance:Int)
    }

    /**
     * Declared as a fun interface, so Kotlin callers of purchase and purchaseSubscriptionUpdate
     * can pass a lambda. The other listeners here need an object expression.
     */
    fun interface IAPV4PurchaseListener {
        fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?)
    }

    interface IAPV4RestoreListener {
        fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList:ArrayList<IAPV4Receipt>?)
    }

    interface IAPV4TransactionFinishListener {
        fun onIAPV4TransactionFinish(result: ResultAPI, marketPid:String)
    }

    interface IAPV4TransactionMultiFinishListener {
        /**
         * Results and market PIDs arrive as two separate lists; any pairing between them is
         * decided by IAPV4Impl.
         */
        fun onIAPV4TransactionMultiFinish(resultList:ArrayList<ResultAPI>, marketPidList:ArrayList<String>)
    }

    interface IAPV4CheckPromotePurchaseListener {
        fun onIAPV4CheckPromotePurchase(result: ResultAPI, marketPid:String?)
    }

    /**
     * Resolves to "IAPV4". Every apiCalledLog and apiReturnLog call in this object uses it as the
     * tag.
     */
    val TAG: String = IAPV4::class.java.simpleName

    /**
     * Wechat Pay API를 사용할 Wechat AppId를 설정하는 메소드
     * null을 설정하면 빈 문자열로 설정된다.
     */
    var wechatAppId : String?
        get() = LebiOnWXPay.wechatAppId
        set(value) {
            LebiOnWXPay.wechatAppId = value?:""
        }

    /**
     * Wechat Pay API를 사용할 Wechat PaymentKey를 설정하는 메소드
     * null을 설정하면 빈 문자열로 설정된다.
     */
    var wechatPaymentKey : String?
        get() = LebiOnWXPay.wechatPaymentKey
        set(value) {
            LebiOnWXPay.wechatPaymentKey = value?:""
        }

    /**
     * 마켓에 연결하고 결제 가능한 마켓 정보를 콜백으로 전달
     *
     * @param listener	결과처리를 위한 콜백 리스너
     */
    fun marketConnect(listener: IAPV4MarketInfoListener) {
        // %s formats the listener through its toString, which for an anonymous object is normally
        // its class name and hash.
        val callApiLog = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, callApiLog)

        IAPV4Impl.marketConnect(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 마켓 선택 화면을 보여주고 선택 결과를 콜백으로 전달
     *
     * @param listener	결과처리를 위한 콜백 리스너
     */
    fun showMarketSelection(listener: IAPV4MarketInfoListener) {
        val callApiLog = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, callApiLog)

        IAPV4Impl.showMarketSelection(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 앱의 결제 가능 상품 정보를 조회하여 콜백으로 전달한다.
     *
     * @param listener    결과처리를 위한 콜백 리스너
     */
    fun getProductInfo(listener: IAPV4ProductInfoListener) {
        val callApiLog = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, callApiLog)

        IAPV4Impl.getProductInfo(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 앱의 정기결제 상품 정보를 조회하여 콜백으로 전달한다.
     *
     * @param listener    결과처리를 위한 콜백 리스너
     */
    fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        val callApiLog = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, callApiLog)

        IAPV4Impl.getSubscriptionProductInfo(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 유저의 잔액을 조회한다.
     *
     * @param listener    결과처리를 위한 콜백 리스너
     */
    fun getBalanceInfo(listener: IAPV4BalanceInfoListener) {
        val callApiLog = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, callApiLog)

        IAPV4Impl.getBalanceInfo(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 충전 화면을 보여주고 잔액 결과를 콜백으로 전달한다.
     *
     * @param listener    결과처리를 위한 콜백 리스너
     */
    fun showCharge(listener: IAPV4BalanceInfoListener) {
        val callApiLog = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, callApiLog)

        IAPV4Impl.showCharge(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 인앱결제 플로우 시작, 전달받은 상품의 결제를 시작
     *
     * @param marketPid    결제할 상품의 MarketPID
     * @param additionalInfo    결제 시 전달할 추가 정보
     * @param listener    결과처리를 위한 콜백 리스너
     */
    fun purchase(marketPid:String, additionalInfo:String?, listener: IAPV4PurchaseListener) {
        // additionalInfo is written to the call log in full here. A null value prints as the text
        // null.
        val callApiLog = String.format("marketPid = %s, additionalInfo = %s, listener = %s", marketPid, additionalInfo, listener)
        LoggerImpl.apiCalledLog(TAG, callApiLog)

        IAPV4Impl.purchase(marketPid, additionalInfo, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 인앱결제 플로우 시작, 전달받은 기존 정기구독 상품을 새로운 정기구독 상품으로 업그레이드 또는 다운그레이드한다.
     *
     * @param marketPid    새로운 정기구독 상품의 MarketPID
     * @param oldMarketPid    기존 정기구독 상품의 MarketPID
     * @param additionalInfo    결제 시 전달할 추가 정보
     * @param listener    결과처리를 위한 콜백 리스너
     */
    fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid:String?, additionalInfo: String?,
                                   listener: IAPV4PurchaseListener) {
        // Unlike purchase, this log prints the length of additionalInfo under the label
        // additionalInfo, or an empty string when it is null. For "abc" it shows 3. oldMarketPid
        // is not logged.
        val callApiLog = String.format("marketPid = %s, additionalInfo = %s, listener = %s", marketPid, additionalInfo?.length ?: "", listener)
        LoggerImpl.apiCalledLog(TAG, callApiLog)

        IAPV4Impl.purchaseSubscriptionUpdate(marketPid, oldMarketPid, additionalInfo, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 보관되어 있는 결제건들의 정보를 콜백으로 전달함.
     *
     * @param listener    결과처리를 위한 콜백 리스너
     */
    fun restore(listener: IAPV4RestoreListener) {
        val callApiLog = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, callApiLog)

        IAPV4Impl.restore(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 보관되어 있는 정기결제 결제건들의 정보를 콜백으로 전달함.
     *
     * @param listener    결과처리를 위한 콜백 리스너
     */
    fun restoreSubscription(listener: IAPV4RestoreListener) {
        val callApiLog = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, callApiLog)

        IAPV4Impl.restoreSubscription(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 지급 처리가 완료된 결제건에 대하여 구매 완료 처리를 진행
     *
     * @param marketPid    구매 완료 처리할 상품의 MarketPID
     * @param listener        결과처리를 위한 콜백 리스너
     */
    fun transactionFinish(marketPid : String, listener: IAPV4TransactionFinishListener) {
        val callApiLog = String.format("marketPid = %s listener = %s", marketPid, listener)
        LoggerImpl.apiCalledLog(TAG, callApiLog)

        IAPV4Impl.transactionFinish(marketPid, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 지급 처리가 완료된 여러 결제건에 대하여 구매 완료 처리를 진행
     *
     * @param marketPidList    구매 완료 처리할 상품들의 MarketPID 리스트
     * @param listener    결과처리를 위한 콜백 리스너
     */
    fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener){
        // Only the listener is logged; the PID list itself does not appear in the call log.
        val callApiLog = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, callApiLog)

        IAPV4Impl.transactionMultiFinish(marketPidList, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 프로모션 결제에 사용할 MarketPID를 설정
     *
     * @param marketPID 결제하고자 하는 MarketPID
     */
    fun setPromotePurchaseMarketPid(marketPID: String) {
        // No listener is involved; the PID is only stored through IAPV4Impl, and nothing is
        // returned to report an outcome.
        LoggerImpl.apiCalledLog(TAG, "marketPID : $marketPID")
        IAPV4Impl.setPromotePurchaseMarketPid(marketPID)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 현재 계정의 UID를 설정하는 함수
     *
     * @param uid 설정할 UID
     */
    fun setUid(uid: String?) {
        // Writes to the account object held by HiveLifecycle, with no logging. A receipt reads
        // account.uid only when its bypassInfo is first built, so a uid set after that point does
        // not reach that receipt's bypassInfo.
        HiveLifecycle.getAccount().setUid(uid)
    }

    /**
     * 구글 어카운트 ID를 사용할 것인지 여부
     */
    var useGoogleAccountId:Boolean
        get() = IAPV4Impl.useGoogleAccountId
        set(isOn) {
            IAPV4Impl.setUseGoogleAccountId(isOn)
        }

    /**
     * API에서 사용하고 있는 매장 정보를 반환
     *
     * @return 매장 배포 마켓 타입 enum (APPLE_APPSTORE, GOOGLE_PLAYSTORE etc ..)
     */
    fun getSelectedMarket(): IAPV4Type {
        LoggerImpl.apiCalledLog(TAG, "")
        // Goes through findValue, so an id that matches no entry is reported as NOT_SELECTED.
        val marketType: IAPV4Type = IAPV4Type.findValue(IAPV4Impl.selectedMarket)
        LoggerImpl.apiReturnLog(TAG, "getSelectedMarket : $marketType")
        return marketType
    }

    /**
     * 프로모션 결제 여부를 확인하고 결과를 콜백으로 전달
     *
     * @param listener    결과처리를 위한 콜백 리스너
     */
    fun checkPromotePurchase(listener: IAPV4CheckPromotePurchaseListener) {
        val callApiLog = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, callApiLog)

        IAPV4Impl.checkPromotePurchase(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }


    //region ======== Data Model

    abstract class IAPV4Receipt(
        val type: IAPV4Type,
        val product: IAPV4Product,
        val account: HiveLifecycle.HiveAccount = HiveLifecycle.getAccount()
    ) : DataModel() {

        /**
         * Null unless a subclass fills it: through the secondary constructor (Google, Amazon,
         * Lebi) or from parsed purchase data (Huawei).
         */
        var additionalInfo: String? = null

        /**
         * Delegates to the primary constructor, so the default account from
         * HiveLifecycle.getAccount() is captured at construction, and only then sets
         * additionalInfo.
         */
        constructor(type: IAPV4Type, product: IAPV4Product, receiptAdditionalInfo: String?) : this(type, product) {
            additionalInfo = receiptAdditionalInfo
        }

        /**
         * The store-specific receipt text placed into bypassInfo and toJSON. The Apple subclass
         * sets it to null; the others build it lazily from their own fields.
         */
        abstract val hiveiapReceipt: String?

        // 결제 및 기기 정보를 JSON으로 만들어 Base64(NO_WRAP)로 인코딩
        private fun setReceiptBypassInfo(): String {
            val receiptBypass = JSONObject()
            // One try block covers all the putParam calls. If one throws, the keys after it are
            // skipped, but whatever was added before is still encoded and returned.
            try {
                // The market id, Configuration values and Android device values are read when
                // bypassInfo is first built, not when the receipt is created. Only the account
                // object itself is fixed at construction.
                receiptBypass.putParam(RequestKey.KEY_market_id, IAPV4Impl.selectedMarket)
                receiptBypass.putParam(RequestKey.KEY_appid, Configuration.appId)
                receiptBypass.putParam(RequestKey.KEY_appversion, Android.getAppVersion())
                receiptBypass.putParam(RequestKey.KEY_did, account.did)
                receiptBypass.putParam(RequestKey.KEY_hive_country, Configuration.hiveCountry)
                receiptBypass.putParam(RequestKey.KEY_country, Android.getCountry())
                receiptBypass.putParam(RequestKey.KEY_language, Android.getLanguage())
                receiptBypass.putParam(RequestKey.KEY_game_language, Configuration.gameLanguage)
                receiptBypass.putParam(RequestKey.KEY_vid, account.vid)
                receiptBypass.putParam(RequestKey.KEY_vid_type, account.vidType)
                receiptBypass.putParam(RequestKey.KEY_uid, account.uid)
                receiptBypass.putParam(RequestKey.KEY_server_id, Configuration.serverId)
                receiptBypass.putParam(RequestKey.KEY_device_model, Android.deviceModel)
                receiptBypass.putParam(RequestKey.KEY_os_version, Android.getOSVersion())
                receiptBypass.putParam(RequestKey.KEY_os_api_level, Android.getOSVersionCode())
                receiptBypass.putParam(RequestKey.KEY_sdk_version, Configuration.sdkVersion)
                receiptBypass.putParam(RequestKey.KEY_price, product.price)
                receiptBypass.putParam(RequestKey.KEY_original_price, product.originalPrice)
                receiptBypass.putParam(RequestKey.KEY_currency, product.currency)
                receiptBypass.putParam(RequestKey.KEY_market_pid, product.marketPid)
                receiptBypass.putParam(RequestKey.KEY_hiveiap_receipt, hiveiapReceipt)
                // The receipt_level key is added only for ONESTORE receipts; every other type
                // sends bypassInfo without it.
                if (type == IAPV4Type.ONESTORE)
                    receiptBypass.putParam(RequestKey.KEY_receipt_level, 6)
                receiptBypass.putParam(RequestKey.KEY_hive_timezone, Configuration.timezone)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // toByteArray() uses UTF-8. NO_WRAP keeps the Base64 output on a single line with no
            // line breaks.
            return Base64.encodeToString(receiptBypass.toString().toByteArray(), Base64.NO_WRAP)
        }
        /**
         * The synchronized lazy builds the string on first access and caches it. Later changes to
         * Configuration, the selected market or the account's fields do not alter an already built
         * value.
         */
        val bypassInfo : String by lazy { setReceiptBypassInfo() }

        /**
         * Reading bypassInfo here triggers its one-time build if nothing has accessed it yet.
         * Subclasses start from this object and add their own keys.
         */
        override fun toJSON(): JSONObject {
            val json = JSONObject()
            try {
                json.put("type", type.name)
                json.put("product", product.toJSON())
                // org.json removes a key when put is given null, so a null additionalInfo or
                // hiveiapReceipt leaves that key absent rather than writing a JSON null.
                json.put("additionalInfo", additionalInfo)
                json.put("hiveiapReceipt", hiveiapReceipt)
                json.put("bypassInfo", bypassInfo)

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return json
        }

        /**
         * bypassInfo is not printed, so logging a receipt does not trigger its build. Subclasses
         * append to this text rather than replacing it.
         */
        override fun toString(): String {
            var result = StringBuilder()
                .append("[IAPV4Receipt$type]")
                .append("\n    type: $type")
                .append("\n    product: $product")
                .append("\n    (Deprecated)additionalInfo: $additionalInfo")
                .append("\n")
                .append("\n    hiveiapReceipt: $hiveiapReceipt")
                .append("\n")

            return result.toString()
        }
    }

    /**
     * Fixes the type as APPLE_APPSTORE. Only the product reaches the base constructor, so
     * additionalInfo keeps its null default, and originReceipt appears only in toString.
     */
    class IAPV4ReceiptApple(product: IAPV4Product, receiptAdditionalInfo: String?,
                            val originReceipt:String
    ) : IAPV4Receipt(IAPV4Type.APPLE_APPSTORE, product) {

        /**
         * A plain null here, so the base toJSON output has no hiveiapReceipt key for this type.
         */
        override val hiveiapReceipt: String? = null

        override fun toString(): String {
            var result = StringBuilder(super.toString())
                .append("\n    originReceipt: $originReceipt")
                .append("\n")

            return result.toString()
        }
    }


    /**
     * The Purchase's developerPayload is passed to the base secondary constructor, so it becomes
     * additionalInfo and is also kept below as developerPayload.
     */
    class IAPV4ReceiptGoogle(
        val vid: String,
        val serverId: String,
        product: IAPV4Product,
        playStoreProduct: PlayStoreProduct?,
        playStorePurchase: Purchase
    ) : IAPV4Receipt(IAPV4Type.GOOGLE_PLAYSTORE, product, playStorePurchase.developerPayload) {

        /**
         * These values are copied from playStorePurchase once, during construction.
         */
        val purchaseData: String    = playStorePurchase.originalJson             // 구매에 대한 정보
        val signature: String       = playStorePurchase.signature             // 결제 영수증 위조 방지 키
        /**
         * Null when no PlayStoreProduct was passed; org.json then leaves the itemType key out of
         * toJSON.
         */
        val itemType        = playStoreProduct?.type               // 상품 타입

        //playStorePurchase
        val orderId: String         = playStorePurchase.orderId           // 구글인앱결제 주문아이디
        val packageName: String     = playStorePurchase.packageName       // 패키지 명
        val sku: String             = playStorePurchase.sku                              // 구매한 인앱상품아이디
        val purchaseTime    = playStorePurchase.purchaseTime        // 구매한 시간
        val purchaseState   = playStorePurchase.purchaseState                           // 결제 상태
        val developerPayload= playStorePurchase.developerPayload  // DeveloperPayload 정보
        val token: String           = playStorePurchase.purchaseToken                               // 구매 완료처리를 위한 토큰코드

        /**
         * Currency and price come from the IAPV4Product, not from the store's purchase data.
         */
        val gameCurrency    = product.currency           // 통화
        val gamePrice       = product.price              // 구매금액

        /**
         * Packs the original purchase JSON and its signature into a small JSON string. runCatching
         * turns any failure into null. The this@ labels are needed because inside apply, this is
         * the new JSONObject.
         */
        override val hiveiapReceipt: String? by lazy {
            runCatching {
                JSONObject().apply {
                    putParam(RequestKey.KEY_purchase_data, this@IAPV4ReceiptGoogle.purchaseData)
                    putParam(RequestKey.KEY_signature, this@IAPV4ReceiptGoogle.signature)
                }.toString()
            }.getOrNull()
        }

        /**
         * Adds the store fields on top of the base JSON. purchaseTime and purchaseState are shown
         * by toString but not written here.
         */
        override fun toJSON(): JSONObject {
            val json: JSONObject = super.toJSON()

            json.put("purchaseData", purchaseData)
            json.put("signature", signature)
            json.put("itemType", itemType)

            json.put("orderId", orderId)
            json.put("packageName", packageName)
            json.put("sku", sku)
            json.put("developerPayload", developerPayload)
            json.put("token", token)

            json.put("vid", vid)

            json.put("gameCurrency", gameCurrency)
            json.put("gamePrice", gamePrice)

            json.put("serverId", serverId)

            return json
        }

        override fun toString(): String {
            var result = StringBuilder(super.toString())
                .append("\n    purchaseData: $purchaseData")
                .append("\n    signature: $signature")
                .append("\n")
                .append("\n    itemType: $itemType")
                .append("\n    orderId: $orderId")
                .append("\n    packageName: $packageName")
                .append("\n    sku: $sku")
                .append("\n    purchaseTime: $purchaseTime")
                .append("\n    purchaseState: $purchaseState")
                .append("\n    developerPayload: $developerPayload")
                .append("\n    token: $token")
                .append("\n    vid: $vid")
                .append("\n    gameCurrency: $gameCurrency")
                .append("\n    gamePrice: $gamePrice")
                .append("\n    serverId: $serverId")
                .append("\n")

            return result.toString()
        }
    }

    /**
     * Built through the primary base constructor, so additionalInfo stays null. storeCode may be
     * null, in which case toJSON leaves that key out.
     */
    class IAPV4ReceiptOneStore(product: IAPV4Product, val purchase: PurchaseData, val storeCode:String?
    ) : IAPV4Receipt(IAPV4Type.ONESTORE, product) {

        val purchaseData: String    = purchase.originalJson             // 구매에 대한 정보
        val signature: String       = purchase.signature             // 결제 영수증 위조 방지 키
        val orderId: String         = purchase.orderId           // 주문아이디
        val packageName: String     = purchase.packageName       // 패키지 명
        val productId: String       = purchase.productId                              // 구매한 인앱상품아이디
        val purchaseTime    = purchase.purchaseTime        // 구매한 시간
        /**
         * Normalises the flag to 0 or 1: a source value of 1 stays 1, while 0, 2 or any other
         * value becomes 0.
         */
        val acknowledgeState   = if (purchase.acknowledgeState == 1) 1 else 0          // 승인된 경우 1, 그 외 0
        val purchaseToken: String  = purchase.purchaseToken                               // 구매 완료처리를 위한 토큰코드
        val billingKey: String = purchase.billingKey
        val purchaseState = purchase.purchaseState
        val recurringState = purchase.recurringState

        /**
         * Same structure as the Google receipt: the purchase JSON and signature wrapped in a JSON
         * string, or null if building it throws.
         */
        override val hiveiapReceipt: String? by lazy {
            runCatching {
                JSONObject().apply {
                    putParam(RequestKey.KEY_purchase_data, this@IAPV4ReceiptOneStore.purchaseData)
                    putParam(RequestKey.KEY_signature, this@IAPV4ReceiptOneStore.signature)
                }.toString()
            }.getOrNull()
        }

        override fun toJSON(): JSONObject {
            val json: JSONObject = super.toJSON()

            json.put("purchaseData", purchaseData)
            json.put("signature", signature)

            json.put("orderId", orderId)
            json.put("packageName", packageName)
            json.put("productId", productId)
            json.put("purchaseTime", purchaseTime)
            json.put("acknowledgeState", acknowledgeState)
            json.put("purchaseToken", purchaseToken)
            json.put("billingKey", billingKey)
            json.put("purchaseState", purchaseState)
            json.put("recurringState", recurringState)

            json.put("storeCode", storeCode)

            return json
        }

        override fun toString(): String {
            var result = StringBuilder(super.toString())
                .append("\n    purchaseData: $purchaseData")
                .append("\n    signature: $signature")
                .append("\n")
                .append("\n    orderId: $orderId")
                .append("\n    packageName: $packageName")
                .append("\n    productId: $productId")
                .append("\n    purchaseTime: $purchaseTime")
                .append("\n    acknowledgeState: $acknowledgeState")
                .append("\n    purchaseToken: $purchaseToken")
                .append("\n    billingKey: $billingKey")
                .append("\n    purchaseState: $purchaseState")
                .append("\n    recurringState: $recurringState")
                .append("\n    storeCode: $storeCode")
                .append("\n")

            return result.toString()
        }
    }

    /**
     * Combines the store's UserData and Receipt. purAdditionalInfo is handed to the base
     * constructor and becomes additionalInfo.
     */
    class IAPV4ReceiptAmazon(product: IAPV4Product, purAdditionalInfo:String?, userData: UserData, receipt:Receipt)
        : IAPV4Receipt(IAPV4Type.AMAZON_APPSTORE, product, purAdditionalInfo) {

        var userId: String = userData.userId
        var marketPlace: String = userData.marketplace

        var receiptId: String = receipt.receiptId
        var sku: String = receipt.sku
        /**
         * The name of the product-type enum constant, stored as a String.
         */
        var productType = receipt.productType.name
        /**
         * Date.toString output, so the text depends on the device's default time zone and carries
         * no fixed numeric format.
         */
        var purchaseDate = receipt.purchaseDate.toString()
        /**
         * A receipt with no cancel date stores an empty string, so cancelDate is always a non-null
         * String in the JSON outputs.
         */
        var cancelDate = receipt.cancelDate?.toString() ?: ""

        /**
         * Carries the user, marketplace and receipt fields, rather than a signed blob, as the
         * store-specific receipt; null if building it throws.
         */
        override val hiveiapReceipt: String? by lazy {
            runCatching {
                JSONObject().apply {
                    putParam(RequestKey.KEY_userId, this@IAPV4ReceiptAmazon.userId)
                    putParam(RequestKey.KEY_marketPlace, this@IAPV4ReceiptAmazon.marketPlace)
                    putParam(RequestKey.KEY_receiptId, this@IAPV4ReceiptAmazon.receiptId)
                    putParam(RequestKey.KEY_sku, this@IAPV4ReceiptAmazon.sku)
                    putParam(RequestKey.KEY_productType, this@IAPV4ReceiptAmazon.productType)
                    putParam(RequestKey.KEY_purchaseDate, this@IAPV4ReceiptAmazon.purchaseDate)
                    putParam(RequestKey.KEY_cancelDate, this@IAPV4ReceiptAmazon.cancelDate)
                }.toString()
            }.getOrNull()
        }

        override fun toJSON(): JSONObject {
            val json: JSONObject = super.toJSON()
            json.put("userId", userId)
            json.put("marketPlace", marketPlace)

            json.put("receiptId", receiptId)
            json.put("sku", sku)
            json.put("productType", productType)
            json.put("purchaseDate", purchaseDate)
            json.put("cancelDate", cancelDate)

            return json
        }

        override fun toString(): String {
            var result = StringBuilder(super.toString())
                .append("\n    userId: $userId")
                .append("\n    marketPlace: $marketPlace")
                .append("\n")
                .append("\n    receiptId: $receiptId")
                .append("\n")
                .append("\n    sku: $sku")
                .append("\n    productType: $productType")
                .append("\n    purchaseDate: $purchaseDate")
                .append("\n    cancelDate: $cancelDate")
                .append("\n")

            return result.toString()
        }
    }

    /**
     * Copies the purchase fields out of the LebiStorePurchaseInfo at construction; its
     * receiptAdditionalInfo becomes the base additionalInfo.
     */
    class IAPV4ReceiptLebi(
        product: IAPV4Product,
        receiptAdditionalInfo: String?,
        lebiStorePurchaseInfo: LebiStorePurchaseInfo
    ) : IAPV4Receipt(IAPV4Type.HIVE_LEBI, product, receiptAdditionalInfo) {

        val tradeno = lebiStorePurchaseInfo.tradeNo
        val uid = lebiStorePurchaseInfo.uid
        val vid = lebiStorePurchaseInfo.vid
        val billItemId = lebiStorePurchaseInfo.billItemId
        val gameName = lebiStorePurchaseInfo.gameName
        val appId = lebiStorePurchaseInfo.appId
        val tradeMoney = lebiStorePurchaseInfo.tradeMoney
        val tradeDate = lebiStorePurchaseInfo.tradeDate
        val itemName = lebiStorePurchaseInfo.itemName
        val originalJson = lebiStorePurchaseInfo.originalJson

        override val hiveiapReceipt: String? by lazy {
            runCatching {
                JSONObject().apply {
                    putParam(RequestKey.KEY_uid, this@IAPV4ReceiptLebi.uid)
                    putParam(RequestKey.KEY_vid, this@IAPV4ReceiptLebi.vid)
                    // Adds vid_type only when this receipt's vid, converted with toString, equals
                    // the current account's vid. A receipt vid of 123 and an account vid of "123"
                    // match; otherwise the key is left out.
                    with(HiveLifecycle.getAccount()) {
                        if (this@IAPV4ReceiptLebi.vid.toString() == this.vid) {
                            putParam(RequestKey.KEY_vid_type, this.vidType)
                        }
                    }
                    putParam(RequestKey.KEY_tradeno, this@IAPV4ReceiptLebi.tradeno)
                    putParam(RequestKey.KEY_billitemid, this@IAPV4ReceiptLebi.billItemId)
                }.toString()
            }.getOrNull()
        }

        override fun toJSON(): JSONObject {
            val json: JSONObject = super.toJSON()
            json.put("tradeno", tradeno)
            json.put("uid", uid)
            json.put("vid", vid)
            json.put("billItemId", billItemId)

            json.put("gameName", gameName)
            json.put("appId", appId)
            json.put("tradeMoney", tradeMoney)
            json.put("tradeDate", tradeDate)
            json.put("itemName", itemName)
            json.put("originalJson", originalJson)

            return json
        }

        override fun toString(): String {
            var result = StringBuilder(super.toString())
                .append("\n    billItemId: $billItemId")
                .append("\n")
                .append("\n    uid: $uid")
                .append("\n    vid: $vid")
                .append("\n    tradeno: $tradeno")
                .append("\n")
                .append("\n    gameName: $gameName")
                .append("\n    appId: $appId")
                .append("\n    tradeMoney: $tradeMoney")
                .append("\n    tradeDate: $tradeDate")
                .append("\n    itemName: $itemName")
                .append("\n    originalJson: $originalJson")
                .append("\n")

            return result.toString()
        }
    }

    /**
     * Takes raw purchase data and a signature. The order, product and pay-type fields are parsed
     * out of that JSON in init.
     */
    class IAPV4ReceiptHuawei(
        product: IAPV4Product,
        val purchaseData: String,
        val signature: String
    ) : IAPV4Receipt(IAPV4Type.HUAWAI_APPGALLERY, product) {
        val orderId: String
        val productId: String
        val priceType: String

        /**
         * Runs during construction. Malformed purchaseData makes JSONObject throw, so construction
         * fails. A missing key yields "" from optString, so additionalInfo becomes "" rather than
         * null when developerPayload is absent.
         */
        init {
            val jsonPurchaseData = JSONObject(purchaseData)
            orderId = jsonPurchaseData.optString("orderId")
            productId = jsonPurchaseData.optString("productId")
            priceType = jsonPurchaseData.optString("payType")
            additionalInfo = jsonPurchaseData.optString("developerPayload")
        }

        /**
         * Same shape as the Google and OneStore receipts: the raw purchase data plus its
         * signature, or null if building the JSON throws.
         */
        override val hiveiapReceipt: String? by lazy {
            runCatching {
                JSONObject().apply {
                    putParam(RequestKey.KEY_purchase_data, this@IAPV4ReceiptHuawei.purchaseData)
                    putParam(RequestKey.KEY_signature, this@IAPV4ReceiptHuawei.signature)
                }.toString()
            }.getOrNull()
        }

        override fun toJSON(): JSONObject {
            val json: JSONObject = super.toJSON()

            json.put("purchaseData", purchaseData)
            json.put("signature", signature)

            json.put("orderId", orderId)
            json.put("productId", productId)
            json.put("priceType", priceType)

            return json
        }

        /**
         * Pretty-prints purchaseData with a four-space indent. If the text will not parse, the raw
         * string is appended instead.
         */
        override fun toString(): String {
            var result = StringBuilder(super.toString())

            val parsedPurchaseData: String = try {
                JSONObject(purchaseData).toString(4)
            } catch (e: Exception) {
                purchaseData
            }

            result.append("\n    $parsedPurchaseData")
                .append("\n")

            return result.toString()
        }
    }

    /**
     * Product description shared by all receipt types. Its price, currency and market PID feed
     * both the receipt's bypassInfo and its JSON output.
     */
    class IAPV4Product : DataModel {
        constructor() : super()

        /**
         * A blank string such as "   " throws JSONException before parsing; malformed JSON throws
         * from JSONObject. Missing keys fall back to "", 0.0 or 0. For example, input without
         * price leaves price at 0.0.
         */
        constructor(jsonProductInfo:String) : super() {
            if (jsonProductInfo.isBlank()) throw JSONException("jsonProductInfo is null")

            // The property initializers declared below have already run by this point, because
            // this constructor delegates to super; the assignments in this body then replace those
            // defaults.
            originalJson = jsonProductInfo

            val o = JSONObject(originalJson)
            productType 		= o.optString("product_type")
            marketPid 			= o.optString("market_pid")
            currency 			= o.optString("currency")
            price 				= o.optDouble("price", 0.0)
            displayPrice 		= o.optString("display_price")
            title 				= o.optString("title")
            description 		= o.optString("description")

            displayOriginalPrice = o.optString("display_original_price")
            originalPrice        = o.optDouble("original_price",0.0)

            iconURL              = o.optString("iconUrl")

            coinsReward = o.optInt("coins_reward")
        }

        /**
         * Leaves displayOriginalPrice, originalPrice, iconURL and coinsReward at their declared
         * defaults.
         */
        constructor(productType:String, marketPid:String, currency:String, price:Double,
                    displayPrice:String, title:String, description:String, originalJson:String)
                : super() {
            this.productType = productType
            this.marketPid = marketPid
            this.currency = currency
            this.price = price
            this.displayPrice = displayPrice
            this.title = title
            this.description = description
            this.originalJson = originalJson
        }

        /**
         * Although these are declared after the constructors, their defaults are assigned before
         * any constructor body runs.
         */
        var productType 					= ""
        var marketPid 						= ""
        var currency 						= ""
        var price 							= 0.0
        var displayPrice 					= ""
        var title 							= ""
        var description 					= ""
        var originalJson 					= ""
        var displayOriginalPrice 			= ""
        var originalPrice                   = 0.0
        var iconURL                         = ""
        var coinsReward: Int				= 0


        /**
         * The output keys are camelCase rather than the snake_case keys read by the JSON
         * constructor, and description is written as productDescription. This JSON cannot be fed
         * back into that constructor unchanged.
         */
        override fun toJSON(): JSONObject {
            val json = JSONObject()

            json.put("productType", productType)
            json.put("marketPid", marketPid)
            json.put("currency", currency)
            // JSONObject.put throws for a NaN double, and this method has no try block, so NaN
            // prices are left out instead of failing the whole call.
            if (!price.isNaN())
                json.put("price", price)
            json.put("displayPrice", displayPrice)
            json.put("title", title)
            json.put("productDescription", description)
            json.put("originalJson", originalJson)
            json.put("displayOriginalPrice", displayOriginalPrice)
            if (!originalPrice.isNaN())
                json.put("originalPrice", originalPrice)
            json.put("iconURL", iconURL)
            json.put("coinsReward", coinsReward)

            return json
        }

        /**
         * originalJson is omitted here. The two original-price fields are printed under snake_case
         * labels.
         */
        override fun toString(): String {
            var result = StringBuilder()
                .append("[IAPV4Product]")
                .append("\n    productType: $productType")
                .append("\n    marketPid: $marketPid")
                .append("\n    currency: $currency")
                .append("\n    price: $price")
                .append("\n    displayPrice: $displayPrice")
                .append("\n    title: $title")
                .append("\n    description: $description")

                .append("\n    display_original_price: $displayOriginalPrice")
                .append("\n    original_price: $originalPrice")
                .append("\n    iconURL: $iconURL")
                .append("\n    coinsReward: $coinsReward")

                .append("\n")
            return result.toString()
        }
    }

    //endregion

}
