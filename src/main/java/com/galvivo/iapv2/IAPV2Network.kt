/*
 * Builds and sends in-app purchase requests (market, shop, purchase and purchase check) to the IAP
 * server, then turns each reply into a ResultAPI plus parsed payload objects. Every public call
 * first builds a Protocol whose shared base body comes from setBasePostBody, which reads the
 * device, app and current account state. Next it copies any caller-supplied JSON fields into the
 * request, then parses the reply. Parsing runs only when the server reports success, and a parsing
 * failure overrides the status mapped by toResultAPI. The asynchronous calls post their callback
 * to the main looper, while purchaseSync blocks and calls back on the calling thread.
 */
package com.galvivo.iapv2

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import app.hive.RequestKey
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.iapv2.IapV2
import com.prilerex.hiveprotocol.iapv2.Market
import com.prilerex.hiveprotocol.iapv2.Purchase
import com.prilerex.hiveprotocol.iapv2.PurchaseCheck
import com.prilerex.hiveprotocol.iapv2.Shop
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import java.util.Random
import org.json.JSONObject
import unnamed.IAPV2Impl

internal object IAPV2Network {

    /**
     * Fills in the parameters that every request shares (API name, app, device and account session
     * values) and returns the same protocol so it can be chained; callers add their
     * request-specific fields only after this.
     */
    private fun setBasePostBody(protocol:Protocol<*>, cmd:REQUEST_NETWORK_API): Protocol<*>{

        LoggerImpl.i("[HiveIAPNetwork] basePostBody")
        val did = Property.INSTANCE.getValue(AuthKeys.DID)
        val account = AuthV4Impl.accountV4

        protocol.putParam(RequestKey.KEY_api, cmd.value)
        // A selected market of 0 goes out as an explicit JSON null rather than the number, so a
        // value of 0 sends "market_id": null and a value of 3 sends 3.
        protocol.putParam(RequestKey.KEY_market_id, if(IAPV2Impl.selectedMarket == 0) JSONObject.NULL else IAPV2Impl.selectedMarket)
        protocol.putParam(RequestKey.KEY_appid, com.prilerex.hivecore.Configuration.appId)
        protocol.putParam(RequestKey.KEY_appversion, Android.getAppVersion())
        protocol.putParam(RequestKey.KEY_did, did)
        protocol.putParam(RequestKey.KEY_country, Android.getCountry())

        protocol.putParam(RequestKey.KEY_vid_type, account.vidType)
        protocol.putParam(RequestKey.KEY_vid, account.vid)
        protocol.putParam(RequestKey.KEY_uid, account.uid)

        // Account values are read from AuthV4Impl.accountV4 at call time, so a request built
        // before login carries whatever that account object holds then.
        protocol.putParam(RequestKey.KEY_vid_sessionkey, account.accessToken)
        protocol.putParam(RequestKey.KEY_uid_sessionkey, account.uidSession)

        protocol.putParam(RequestKey.KEY_device_model, Android.deviceModel)
        protocol.putParam(RequestKey.KEY_os_version, Android.getOSVersion())
        protocol.putParam(RequestKey.KEY_os_api_level, Android.getOSVersionCode())
        protocol.putParam(RequestKey.KEY_api_ver,1)


        return protocol
    }

    /**
     * Blocking variant of purchase: execute() runs the request on the current thread and the
     * callback is invoked directly on that thread before this method returns, so it must not be
     * called where blocking is not allowed.
     */
    fun purchaseSync(jsonObj: JSONObject?, callback: (resultApi: ResultAPI, response: Purchase, purchasedProduct: IAP.IAPProduct?, iapTransactionId: String?, isTransactionFinish: Boolean) -> Unit) {
        // The factory lambda builds the typed response through reflection, which needs Purchase to
        // have an accessible no-argument constructor.
        val protocol = Protocol<Purchase>( { Purchase::class.java.newInstance() } )
        val handler = Handler(Looper.getMainLooper())

        // Random number in 0..99998 that only tags this request's log lines so concurrent requests
        // can be told apart in logs.
        val logTag = Random().nextInt(99999)

        LoggerImpl.i("[HiveIAPNetwork] [$logTag] internalRequestNetwork")

        setBasePostBody(protocol, REQUEST_NETWORK_API.REQUEST_PURCHASE)

        // Every top-level key of the caller's JSON is copied as a request parameter, with values
        // passed as opt returns them; a null jsonObj adds nothing.
        jsonObj?.let {
            for(key in it.keys()) {
                protocol.putParamByName(key, jsonObj.opt(key))
            }
        }

        var resultApi: com.galvivo.ResultAPI? = null
        val response:Purchase = protocol.execute() as Purchase
        var iapProduct:IAP.IAPProduct? = null
        var iapTransactionId: String? = null
        var isTransactionFinish = false
        if(response.response.isSuccess) {
            try {
                iapProduct = response.response.json.optJSONObject("product")?.let{ IAP.IAPProduct(it.toString()) }
                iapTransactionId = response.response.json.optString("hiveiap_transaction_id")
                // The transaction counts as finished when the server says it is not a restore or
                // when the result code is 0. For example, is_restore "Y" with code 0 gives true,
                // while is_restore "Y" with code 1000519 gives false. A missing is_restore reads
                // as "" under optString, so it only finishes on code 0.
                if(response.response.json.optString("is_restore") == "N" || response.response.resultCode == 0) {
                    isTransactionFinish = true
                }
            } catch(e: Exception) {
                val msg = "create ResponsePurchase Exception: ${e}, \noriginal: ${response.response}"
                LoggerImpl.w(msg)
                // A parse failure is reported as a network-category error even though the server
                // call succeeded, and it replaces the mapped server result in the callback.
                resultApi = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, msg)
            }
        }

        // resultApi stays null unless parsing threw, so normally the server code is mapped by
        // toResultAPI; a missing "product" just leaves purchasedProduct null without an error.
        return callback(resultApi?: response.response.toResultAPI(), response, iapProduct, iapTransactionId, isTransactionFinish)
    }

    fun IapV2.IapV2Response.toResultAPI(): ResultAPI {
        // Maps server result codes to ResultAPI categories; code -1 takes its message from the
        // underlying transport result rather than resultMessage, and any unlisted code becomes a
        // generic RESPONSE_FAIL.
        return when(this.resultCode) {
            0 -> ResultAPI(ResultAPI.SUCCESS,                       ResultAPI.Code.Success, this.resultMessage)
            -1 -> ResultAPI(ResultAPI.NETWORK,                      ResultAPI.Code.IAPNetworkError, this.response.result.message)
            1000008 -> ResultAPI(ResultAPI.BLACKLIST,               ResultAPI.Code.IAPBlockedUser, this.resultMessage)
            1000513 -> ResultAPI(ResultAPI.DEVELOPER_ERROR,         ResultAPI.Code.IAPPromoCodeMatchMultiMarketPID, this.resultMessage)
            1000514 -> ResultAPI(ResultAPI.DEVELOPER_ERROR,         ResultAPI.Code.IAPPromoCodeNotMatchMarketPID, this.resultMessage)
            1000515 -> ResultAPI(ResultAPI.DUPLICATED_PROMOTION_CODE,         ResultAPI.Code.IAPPromoCodeAlreadyUsed, this.resultMessage)
            1000516 -> ResultAPI(ResultAPI.NETWORK,                 ResultAPI.Code.IAPAppleReceiptNotConnected, this.resultMessage)
            1000519 -> ResultAPI(ResultAPI.ITEM_PENDING,            ResultAPI.Code.IAPPlayStorePending, this.resultMessage)
            else -> ResultAPI(ResultAPI.RESPONSE_FAIL,              ResultAPI.Code.IAPServerDefaultError, this.resultMessage)
        }
    }

    /**
     * Reports whether Google Play is usable on a new background thread, so the callback also runs
     * on that thread rather than the caller's.
     */
    private fun checkGoogleService(context: Context, callback: (hasGoogleService: Boolean) -> Unit) {
        LoggerImpl.i("[HiveIAPNetwork] checkGoogleService")
        Thread(Runnable {
            val pm: PackageManager = context.getPackageManager()
            try {
                // If the Play Store package is not installed, the check stops here with false and
                // Play Services availability is never queried.
                pm.getPackageInfo("com.android.vending", 0)
            } catch (e: PackageManager.NameNotFoundException) {
                LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending")
                return@Runnable callback(false)
            }

            val available = Android.isGooglePlayServicesAvailable(context)
            LoggerImpl.i("[HiveIAPNetwork] CheckGoogleService, isGooglePlayServicesAvailable: $available")
            return@Runnable callback(available)
        }).start()
    }

    /**
     * Fetches the market list; the request is built only after the Google service check completes,
     * so its base body is assembled on the checker's thread.
     */
    fun market(callback: (resultApi: ResultAPI, response: Market, marketList: ArrayList<IAPV2Impl.IAPV2Market>?, marketSelectUrl: String? ) -> Unit) {
        val protocol = Protocol<Market>( { Market::class.java.newInstance() } )
        val handler = Handler(Looper.getMainLooper())

        val context = com.galvivo.Configuration.context

        val logTag = Random().nextInt(99999)

        checkGoogleService(context) { googleServicerAvailable ->
            LoggerImpl.i("[HiveIAPNetwork] [$logTag] internalRequestNetwork")

            setBasePostBody(protocol, REQUEST_NETWORK_API.REQUEST_MARKET)
            protocol.putParam(RequestKey.KEY_google_service_available, googleServicerAvailable)
            // The iOS flag is always sent as false from this Android path.
            protocol.putParam(RequestKey.KEY_ios_service_available, false)
            protocol.requestAsyncDefault { response ->

                var resultApi: com.galvivo.ResultAPI? = null
                var marketList:ArrayList<IAPV2Impl.IAPV2Market>? = null
                var marketSelectUrl:String? = null
                if(response.response.isSuccess) {
                    try {
                        // A missing market_list array yields an empty-market-list error with
                        // marketList left null. An empty array, by contrast, yields an empty list
                        // and no error.
                        response.response.json.optJSONArray("market_list")?.let { it ->
                            marketList = ArrayList()
                            for(i in 0 until it.length()) {
                                marketList?.add(IAPV2Impl.IAPV2Market(it.getJSONObject(i).toString()))
                            }
                        } ?: run {
                            resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyMarketList, "market list is empty")
                        }

                        // Read even when the market list was missing; optString gives "" when the
                        // key is absent, so marketSelectUrl is non-null after a successful parse.
                        marketSelectUrl = response.response.json.optString("market_select_url")
                    } catch(e: Exception) {
                        val msg = "create ResponseMarket Exception: ${e}, \noriginal: ${response.response}"
                        LoggerImpl.w(msg)
                        resultApi = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, msg)
                    }
                }

                // The result is delivered on the main thread through the handler created at the
                // start of the call.
                handler.post { callback(resultApi?: response.response.toResultAPI(), response, marketList, marketSelectUrl) }
            }
        }
    }

    /**
     * Asynchronous counterpart of purchaseSync with the same parameters, parsing and finish rule,
     * but the callback is posted to the main looper.
     */
    fun purchase(jsonObj: JSONObject?, callback: (resultApi: ResultAPI, response: Purchase, purchasedProduct: IAP.IAPProduct?, iapTransactionId: String?, isTransactionFinish: Boolean) -> Unit) {
        val protocol = Protocol<Purchase>( { Purchase::class.java.newInstance() } )
        val handler = Handler(Looper.getMainLooper())

        val logTag = Random().nextInt(99999)

        LoggerImpl.i("[HiveIAPNetwork] [$logTag] internalRequestNetwork")

        setBasePostBody(protocol, REQUEST_NETWORK_API.REQUEST_PURCHASE)

        jsonObj?.let {
            for(key in it.keys()) {
                protocol.putParamByName(key, jsonObj.opt(key))
            }
        }

        protocol.requestAsyncDefault { response ->

            var resultApi: com.galvivo.ResultAPI? = null
            var iapProduct:IAP.IAPProduct? = null
            var iapTransactionId: String? = null
            var isTransactionFinish = false
            if(response.response.isSuccess) {
                try {
                    iapProduct = response.response.json.optJSONObject("product")?.let{ IAP.IAPProduct(it.toString()) }
                    iapTransactionId = response.response.json.optString("hiveiap_transaction_id")
                    // Same finish rule as purchaseSync: not a restore, or result code 0.
                    if(response.response.json.optString("is_restore") == "N" || response.response.resultCode == 0) {
                        isTransactionFinish = true
                    }
                } catch(e: Exception) {
                    val msg = "create ResponsePurchase Exception: ${e}, \noriginal: ${response.response}"
                    LoggerImpl.w(msg)
                    resultApi = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, msg)
                }
            }

            handler.post { callback(resultApi?: response.response.toResultAPI(), response, iapProduct, iapTransactionId, isTransactionFinish) }
        }
    }

    /**
     * Checks purchase state; unlike the other calls it does no payload parsing, so the callback
     * always gets the server code mapped by toResultAPI plus the raw response.
     */
    fun purchaseCheck(jsonObj: JSONObject?, callback: (resultApi: ResultAPI, response: PurchaseCheck) -> Unit) {
        val protocol = Protocol<PurchaseCheck>( { PurchaseCheck::class.java.newInstance() } )
        val handler = Handler(Looper.getMainLooper())

        val logTag = Random().nextInt(99999)

        LoggerImpl.i("[HiveIAPNetwork] [$logTag] internalRequestNetwork")

        setBasePostBody(protocol, REQUEST_NETWORK_API.REQUEST_PURCHASE_CHECK)

        jsonObj?.let {
            for(key in it.keys()) {
                protocol.putParamByName(key, jsonObj.opt(key))
            }
        }

        protocol.requestAsyncDefault { response ->
            handler.post { callback(response.response.toResultAPI(), response) }
        }
    }

    /**
     * Requests shop data and parses its "shop" object into an IAP.IAPShop delivered with the raw
     * response.
     */
    fun shop(jsonObj: JSONObject?, callback: (resultApi: ResultAPI, response: Shop, shop: IAP.IAPShop?) -> Unit) {
        val protocol = Protocol<Shop>({ Shop::class.java.newInstance() })
        val handler = Handler(Looper.getMainLooper())

        val logTag = Random().nextInt(99999)

        LoggerImpl.i("[HiveIAPNetwork] [$logTag] internalRequestNetwork")

        setBasePostBody(protocol, REQUEST_NETWORK_API.REQUEST_SHOP)

        jsonObj?.let {
            for(key in it.keys()) {
                protocol.putParamByName(key, jsonObj.opt(key))
            }
        }

        protocol.requestAsyncDefault { response ->

            var resultApi: com.galvivo.ResultAPI? = null
            var iapShop:IAP.IAPShop? = null
            if(response.response.isSuccess) {
                try {
                    // A successful reply without a "shop" object is turned into a RESPONSE_FAIL
                    // with a "shop info is empty" message, so the callback then receives a null
                    // shop alongside that error.
                    response.response.json.optJSONObject("shop")?.let{ iapShop = IAP.IAPShop(it.toString()) } ?:run {
                        resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNetworkError, "shop info is empty")
                    }
                } catch(e: Exception) {
                    val msg = "create ResponseShop Exception: ${e}, \noriginal: ${response.response}"
                    LoggerImpl.w(msg)
                    resultApi = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, msg)
                }
            }

            // As in the other calls, a locally built error takes precedence over the mapped server
            // code.
            handler.post { callback(resultApi?: response.response.toResultAPI(), response, iapShop) }
        }
    }

    /**
     * Each constant carries the string placed in the request's API parameter by setBasePostBody.
     */
    enum class REQUEST_NETWORK_API(val value: String) {
        REQUEST_MARKET("market"),
        REQUEST_SHOP("shop"),
        REQUEST_SHOP_BADGE("shop_badge"),
        REQUEST_PURCHASE("purchase"),
        REQUEST_PURCHASE_CHECK("purchase_check")
    }
}
