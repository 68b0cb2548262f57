/*
 * Builds and sends the in-app purchase server requests for market lookup, product lookup and the
 * purchase stages, then turns each reply into a ResultAPI. Every request starts from the same base
 * body of app, device and account fields, and each call then adds its own parameters. Market and
 * product replies are parsed into lists and handed to the caller on the main looper. Purchase
 * requests have no caller callback; they either report revenue or pass the request to
 * IAPV4LogSender. The market call first checks on a worker thread whether the Play Store package
 * and Play services are present, and sends that flag with the request.
 */
package com.galvivo.iapv4

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import app.hive.RequestKey.*
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.iapv4.IapV4
import com.prilerex.hiveprotocol.iapv4.Market
import com.prilerex.hiveprotocol.iapv4.Product
import com.prilerex.hiveprotocol.iapv4.Purchase
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.AnalyticsImpl.AnalyticsRevenue
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.iapv4.IAPV4Impl.IAPV4Market
import com.galvivo.standalone.HiveLifecycle
import java.util.Random
import org.json.JSONObject

internal object IAPV4Network {

    /**
     * Each constant carries the string sent as the api parameter, which tells the server which
     * operation the shared body is for.
     */
    enum class REQUEST_NETWORK_API(val value: String) {
        REQUEST_MARKET("market"),
        REQUEST_PRODUCT("product"),
        REQUEST_PRE_PURCHASE("pre-purchase"),
        REQUEST_PURCHASE("purchase"),
        REQUEST_POST_PURCHASE("post-purchase")
    }

    /**
     * Fills the common fields on this protocol and returns the same instance so callers can keep
     * adding parameters. It runs before the call-specific parameters in market, product and
     * purchase.
     */
    private fun Protocol<*>.setBasePostBody(requestCmd: REQUEST_NETWORK_API): Protocol<*> {
        LoggerImpl.i("[HiveIAPNetwork] basePostBody")
        val did = HiveLifecycle.getAccount().did
        val account = HiveLifecycle.getAccount()

        this.putParam(KEY_api, requestCmd.value)
        // A selectedMarket of 0 means no market has been chosen, so the field is sent as JSON null
        // rather than 0.
        this.putParam(KEY_market_id, if (IAPV4Impl.selectedMarket != 0) IAPV4Impl.selectedMarket else JSONObject.NULL)
        this.putParam(KEY_appid, Configuration.appId)
        this.putParam(KEY_appversion, Android.getAppVersion())
        this.putParam(KEY_did, did)
        this.putParam(KEY_country, Android.getCountry())
        this.putParam(KEY_vid_type, account.vidType)
        this.putParam(KEY_vid, account.vid)
        // When the account has no vid but has a uid, a second KEY_vid put carries the uid instead.
        if(account.vid.isNullOrEmpty() && !account.uid.isNullOrEmpty()) this.putParam(KEY_vid, account.uid)
        this.putParam(KEY_uid, account.uid)
        if(account.vid.isNullOrEmpty() && account.uid.isNullOrEmpty()) {
            // initSDK 가 v1 이고 vid 와 uid 가 모두 없으면 고정값 사용
            if(!Property.INSTANCE.getValue("initSDK").isNullOrEmpty() && Property.INSTANCE.getValue("initSDK").equals("v1")) {
                // The fixed pair is written only when the initSDK property reads "v1"; otherwise
                // both ids keep the null or empty account values put above.
                this.putParam(KEY_vid, "12345678")
                this.putParam(KEY_uid, "12345678")
            }
        }
        this.putParam(KEY_vid_sessionkey, account.accessToken)
        this.putParam(KEY_uid_sessionkey, account.uidSession)
        this.putParam(KEY_device_model, Android.deviceModel)
        this.putParam(KEY_os_version, Android.getOSVersion())
        this.putParam(KEY_os_api_level, Android.getOSVersionCode())
        this.putParam(KEY_api_ver, 2)

        return this
    }

    /**
     * Maps the protocol result code: -1 becomes a NETWORK error whose message is the response
     * header, 0 becomes success with the server message, and any other code becomes a server
     * response error with that message.
     */
    private fun toResultAPI(response: IapV4.IapV4Response): ResultAPI = when(response.resultCode) {
        -1 -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4NetworkError, response.response.header.toString())
        0 -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, response.resultMessage)
        else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ServerResponseError, response.resultMessage)
    }

    /**
     * Reports true only when the com.android.vending package is installed and
     * Android.isGooglePlayServicesAvailable also says so; a missing package yields false. The
     * callback runs on the new background thread, not on the caller's thread.
     */
    private fun checkGoogleService(context: Context, callback: (Boolean)->Unit) {
        LoggerImpl.i("[HiveIAPNetwork] checkGoogleService")

        Thread {
            val pm: PackageManager = context.packageManager

            val isGoogleServiceAvailable = try {
                pm.getPackageInfo("com.android.vending", 0)
                // 기기에 com.android.vending 패키지가 있을경우
                val avail = Android.isGooglePlayServicesAvailable(context)
                LoggerImpl.i("[HiveIAPNetwork] CheckGoogleService, isGooglePlayServicesAvailable: $avail")
                avail
            } catch (e: PackageManager.NameNotFoundException) {
                // 없을경우
                LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending")
                false
            }

            callback.invoke(isGoogleServiceAvailable)
        }.start()
    }

    /**
     * Requests the market list for pidType. On the main looper, the callback gets a ResultAPI, the
     * raw Market response, the parsed markets or null, and the market_select_url or null.
     */
    fun market(pidType: String, callback: (ResultAPI, Market, ArrayList<IAPV4Market>?, String?) -> Unit) {
        val protocol = Protocol<Market> { Market::class.java.newInstance() }
        val handler = Handler(Looper.getMainLooper()) // 내부 콜백도 메인루퍼 콜백으로 변환
        val context = HiveCoreInitProvider.initContext
        val networkJobId = Random().nextInt(99999)

        // Everything inside this block runs on the thread started by checkGoogleService, so the
        // request body is built there.
        checkGoogleService(context) { isGooglePlayServiceAvailable ->
            LoggerImpl.i("[HiveIAPNetwork] [$networkJobId] internalRequestNetwork")

            protocol.setBasePostBody(REQUEST_NETWORK_API.REQUEST_MARKET)
            protocol.putParam(KEY_market_pid_type, pidType)
            protocol.putParam(KEY_google_service_available, isGooglePlayServiceAvailable)
            protocol.putParam(KEY_ios_service_available, false) // iOS 는 false 고정.
            protocol.requestAsyncDefault(callback = { response ->
                var marketList : ArrayList<IAPV4Market>? = null
                var marketSelectUrl : String? = null
                var network: ResultAPI? = null
                var iapV4Type: IAPV4.IAPV4Type ? = null
                if(response.response.isSuccess) {
                    try {
                        // optJSONArray returns null when market_list is missing or not an array,
                        // which leads to the empty-list failure below. A present but zero-length
                        // array gives an empty list with a success result.
                        val jsonArray = response.response.contentJSONObject.optJSONArray("market_list")
                        if(jsonArray != null) {
                            marketList = ArrayList()
                            for (i in 0 until jsonArray.length()) {
                                val iapV4Market = IAPV4Market(jsonArray.getJSONObject(i).toString())
                                // iapV4Type is overwritten for each entry, so after the loop it
                                // holds the type of the last market only.
                                iapV4Type = iapV4Market.iapType

                                // Only ONESTORE entries get the top-level onestore_license_key.
                                // With one ONESTORE entry and one other entry, just the ONESTORE
                                // entry carries the key.
                                if(iapV4Type == IAPV4.IAPV4Type.ONESTORE) {
                                    val licenseKey = response.response.contentJSONObject.optString("onestore_license_key")
                                    iapV4Market.licenseKey = licenseKey
                                }
                                marketList.add(iapV4Market)
                            }
                        } else {
                            network = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyMarketList, "market list is empty")
                        }
                        // This is read even when market_list was missing; org.json optString gives
                        // an empty string for an absent key.
                        marketSelectUrl = response.response.contentJSONObject.optString("market_select_url")
                    } catch (e: Exception) {
                        // Any parse failure is reported as a NETWORK-level response error that
                        // includes the raw response. marketList keeps whatever entries were added
                        // before the exception.
                        val errorMsg = "create ResponseMarket Exception: $e, \noriginal: ${response.response}"
                        LoggerImpl.w(errorMsg)
                        network = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, errorMsg)
                    }
                }
                // 결과 전달
                handler.post {
                    // A result set during parsing wins. Otherwise, including every non-success
                    // response, the code-based mapping in toResultAPI is used.
                    callback.invoke(
                        network ?: toResultAPI(response.response),
                        response,
                        marketList,
                        marketSelectUrl
                    )
                }
            })
        }
    }

    /**
     * Requests product details for pidType, adding every top-level key of jsonObj as an extra
     * parameter after the base body. Parsing and result choice follow the same pattern as market,
     * using product_list and IAPV4EmptyProductList, with the callback on the main looper.
     */
    fun product(pidType: String, jsonObj: JSONObject?, callback: (ResultAPI, Product, ArrayList<IAPV4Product>?) -> Unit) {
        val protocol = Protocol<Product> { Product::class.java.newInstance() }

        val handler = Handler(Looper.getMainLooper()) // 내부 콜백도 메인루퍼 콜백으로 변환
        val networkJobId = Random().nextInt(99999)

        LoggerImpl.i("[HiveIAPNetwork] [$networkJobId] internalRequestNetwork")

        protocol.setBasePostBody(REQUEST_NETWORK_API.REQUEST_PRODUCT)
        protocol.putParam(KEY_market_pid_type, pidType)
        jsonObj?.let { json ->
            for (key in json.keys()) {
                protocol.putParamByName(key, json.opt(key))
            }
        }
        protocol.requestAsyncDefault(callback = { response ->
            var productList : ArrayList<IAPV4Product>? = null
            var network: ResultAPI? = null
            if(response.response.isSuccess) {
                try {
                    val jsonArray = response.response.contentJSONObject.optJSONArray("product_list")
                    if(jsonArray != null) {
                        productList = ArrayList()
                        for (i in 0 until jsonArray.length()) {
                            productList.add(IAPV4Product(jsonArray.getJSONObject(i).toString()))
                        }
                    } else {
                        // A missing product_list on an otherwise successful reply is a
                        // RESPONSE_FAIL, so callers get a null list with a non-success result.
                        network = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyProductList, "product info is empty")
                    }
                } catch (e: Exception) {
                    val errorMsg = "create ResponseProduct Exception: $e, \noriginal: ${response.response}"
                    LoggerImpl.w(errorMsg)
                    network = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4ResponseError, errorMsg)
                }
            }

            // 결과 전달
            handler.post {
                callback.invoke(
                    network ?: toResultAPI(response.response),
                    response,
                    productList
                )
            }
        })
    }

    /**
     * Sends one purchase-stage request and returns no result to the caller. The receipt matters
     * only for REQUEST_POST_PURCHASE, where it is turned into an AnalyticsRevenue once the reply
     * arrives.
     */
    fun purchase(requestCmd: REQUEST_NETWORK_API, jsonObj: JSONObject?, iapV4Receipt: IAPV4Receipt? = null) {
        val protocol = Protocol<Purchase> { Purchase::class.java.newInstance() }

        protocol.setBasePostBody(requestCmd)
        jsonObj?.let { json ->
            for (key in json.keys()) {
                protocol.putParamByName(key, json.opt(key))
            }
        }
        protocol.requestAsyncDefault(callback = { response ->
            val analyticsRevenue =
                if(iapV4Receipt == null || requestCmd != REQUEST_NETWORK_API.REQUEST_POST_PURCHASE) null else IAPV4Impl.createAnalyticsRevenue(iapV4Receipt)
            if(!sendAnalyticsRevenue(response.response.resultCode, analyticsRevenue)) {
                // Reached when sendAnalyticsRevenue returns false. The request URL and the body
                // turned into a String are handed to IAPV4LogSender.offer together with the
                // revenue, and any exception there is only logged.
                try { IAPV4LogSender.offer(response.request.url, String(response.request.body), analyticsRevenue) }
                catch (e: Exception) { LoggerImpl.w("[HiveIAPNetwork] $requestCmd Exception: $e") }
            }
        })
    }

    /**
     * Decides from the reply code whether the purchase result is settled here. For 0 it sends the
     * revenue event when one exists and returns true. For 1000503 and 1000512 it returns true
     * without sending. Every other code, including -1, returns false, so the caller hands the
     * request to IAPV4LogSender.
     */
    internal fun sendAnalyticsRevenue(iapV4Result: Int, analyticsRevenue: AnalyticsRevenue?) : Boolean {
        LoggerImpl.iL("[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: $analyticsRevenue")
        LoggerImpl.iR("[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: ")

        return when(iapV4Result) {
            // The elvis return leaves the function with true when there is no revenue, so code 0
            // with a null revenue sends nothing.
            0 -> {AnalyticsImpl.sendRevenueEvent(analyticsRevenue ?: return true); true}
            1000503, 1000512 -> true
            else -> false
        }
    }
}
