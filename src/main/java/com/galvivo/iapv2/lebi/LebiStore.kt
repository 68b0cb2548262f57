/*
 * Connects the Lebi store to the IAP v2 layer. initialize loads the store's item list through
 * LebiStoreHelper. purchase checks login and balance, may open a charge web page first, then buys
 * through the helper. Each accepted store purchase is saved as a Transaction before
 * finishPurchaseTransaction sends it to the server, and the server's last callback removes it
 * again. restore resends any Lebi transactions still saved, on a worker thread, and reports the
 * store products it can match. One isPurchasing flag on this singleton keeps purchase and restore
 * from overlapping, and initialize must run first because mHelper and lebiStoreProducts are
 * lateinit.
 */
package com.galvivo.iapv2.lebi

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.prilerex.hiveprotocol.iapv2.Purchase
import com.galvivo.HiveActivity
import com.galvivo.IAP.IAPBalanceInfoListener
import com.galvivo.IAP.IAPMarketInfoListener
import com.galvivo.IAP.IAPProduct
import com.galvivo.IAP.IAPShopInfoListener
import com.galvivo.IAP.IAPType
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Impl.AccountV4
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.iapv2.IAPV2BaseMarketAPI
import com.galvivo.iapv2.IAPV2Network
import com.galvivo.iapv4.IAPWebViewDialog
import com.galvivo.iapv4.MarketProduct
import com.galvivo.iapv4.lebi.LebiOnWXPay
import com.galvivo.iapv4.lebi.LebiStoreBalance
import com.galvivo.iapv4.lebi.LebiStoreChargeDialog
import com.galvivo.iapv4.lebi.LebiStoreHelper
import com.galvivo.iapv4.lebi.LebiStoreItemList
import com.galvivo.iapv4.lebi.LebiStorePurchaseErrorDialog
import com.galvivo.iapv4.lebi.LebiStoreProduct
import com.galvivo.iapv4.lebi.LebiStorePurchaseInfo
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util
import app.hive.RequestKey
import util.json.putJsonValue
import org.json.JSONObject
import unnamed.IAPV2Impl
import unnamed.IAPV2Impl.InternalPurchaseListener
import unnamed.IAPV2Impl.InternalRestoreListener
import unnamed.IAPV2Impl.TransactionInfo
import unnamed.IAPV2Impl.TransactionInfo.Transaction

/**
 * A singleton, so isPurchasing, mHelper and lebiStoreProducts are shared by every caller of this
 * market for the life of the process, and the flag is what keeps a purchase and a restore from
 * running together.
 */
internal object LebiStore : IAPV2BaseMarketAPI() {
    /**
     * Busy guard shared by purchase and restore. purchase sets it before the balance check, and
     * restore sets it when it finds a saved Lebi transaction. The flows clear it on their final
     * replies so the next call is not refused with IAPInProgressPurchasing.
     */
    private var isPurchasing: Boolean = false
    /**
     * Created in initialize; being lateinit, getBalanceInfo, purchase and showCharge throw
     * UninitializedPropertyAccessException if called before initialize.
     */
    private lateinit var mHelper: LebiStoreHelper // 레비 스토어
    /**
     * Assigned only when the helper's initialize succeeds with an item list. Shop info reads it,
     * and restore and finishPurchaseTransaction search it by marketPid to attach receipts, so all
     * of them need a successful initialize first.
     */
    private lateinit var lebiStoreProducts: ArrayList<LebiStoreProduct> //레비 스토어 상품 리스트

    init {
        LoggerImpl.v("[HiveIAP] create LebiStore")
    }

    /**
     * Fails fast when the inherited market data is missing and replies on the caller's thread.
     * Otherwise the helper's asynchronous initialize decides isInitialized, and its result is
     * posted to the main looper. In both cases the listener gets a one-element list holding
     * IAPType.HIVE_LEBI.
     */
    override fun initialize(listener: IAPMarketInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore marketConnect")
        val handler = Handler(Looper.getMainLooper())
        // Replaced on every call, so a repeated initialize swaps in a new helper before the market
        // data check runs.
        mHelper = LebiStoreHelper()
        // 결과 배열
        val codeForHandler = ArrayList<IAPType>()
        codeForHandler.add(IAPType.HIVE_LEBI)

        if (!isMarketValueInitialized()) {
            LoggerImpl.e("[HiveIAP] LebiStore market data is nothing.")
            isInitialized = false
            listener.onIAPMarketInfo(ResultAPI(ResultAPI.NETWORK, Code.IAPFailMarketInitialize, "[HiveIAP] LebiStore market data is nothing."), codeForHandler)
            return
        }
        // The configured pids are only logged here; the product list used later comes from the
        // helper's item list instead.
        for (pid: String in market.marketPidList) {
            LoggerImpl.i("[HiveIAP] LebiStore pid : $pid")
        }

        // 레비 스토어 초기화
        mHelper.initialize { result: ResultAPI, itemList: LebiStoreItemList? ->
            LoggerImpl.i("[HiveIAP] LebiStore onLebiStoreInitializeListener: $result, itemList: $itemList")
            // Both a success result and a non-null item list are needed before the products are
            // stored and the market is marked initialized.
            if (result.isSuccess && itemList != null) {
                LoggerImpl.i("[HiveIAP] LebiStore initialize success")
                lebiStoreProducts = itemList.lebiStoreProductList
                isInitialized = true
            } else {
                LoggerImpl.w("[HiveIAP] LebiStore initialize failed")
                isInitialized = false
            }

            // 결과 전송
            handler.post { listener.onIAPMarketInfo(result, codeForHandler) }
        }
    }

    /**
     * Refuses while a flow is running, then scans the saved transactions for one whose marketId is
     * HIVE_LEBI. Finding one sets isPurchasing and hands off to finishRestoreTransaction. Finding
     * none replies RESTORE_NOT_OWNED at once on the calling thread.
     */
    override fun restore(listener: InternalRestoreListener) {
        LoggerImpl.v("[HiveIAP] LebiStore restore")
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] LebiStore restore error: now Purchasing!")
            IAPV2Impl.replyRestore(ResultAPI(ResultAPI.IN_PROGRESS, Code.IAPInProgressPurchasing, "[HiveIAP] LebiStore restore error: now Purchasing!"), null, listener)
            return
        }

        // check transaction
        if (TransactionInfo.transactions.isEmpty()) {
            // Loads the saved list lazily when the in-memory list is empty; the same check comes
            // before every later read or removal, so an empty list and an unloaded list are
            // handled alike.
            TransactionInfo.loadTransactions()
        }
        for (transaction: Transaction in TransactionInfo.transactions) {
            if (transaction.marketId == IAPType.HIVE_LEBI.value) {
                // Set here rather than on the worker thread, so a purchase called in the meantime
                // is already refused; finishRestoreTransaction clears it on both its success and
                // failure replies.
                isPurchasing = true
                break
            }
        }

        // 실행
        if (isPurchasing) {
            finishRestoreTransaction(listener)
        } else {
            LoggerImpl.i("[HiveIAP] LebiStore restore transaction is nothing")
            IAPV2Impl.replyRestore(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, Code.IAPNothingToRestore, "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED"), null, listener)
            return
        }
    }

    /**
     * Runs on a new background thread. For each saved Lebi transaction it rebuilds the receipt
     * from the stored store JSON and sends it with purchaseSync as request type 2. It collects the
     * product, purchase data and transaction from every last callback that carries both. If
     * anything was collected it reports through notifyRestoreFinish, otherwise it replies with the
     * recorded error or RESTORE_NOT_OWNED, in both cases from the worker thread.
     */
    private fun finishRestoreTransaction(restoreListener: InternalRestoreListener) {
        LoggerImpl.d("[HiveIAP] LebiStore finish restore transaction")

        Thread(Runnable {
            // The error to report if nothing is restored. Parse failures and request exceptions
            // overwrite it directly, while network callbacks replace it only with a larger
            // errorCode.
            var finishRestoreTransactionResult: ResultAPI? = null
            // Read right after the loop, so an entry counts only if the purchaseSync callback has
            // run before purchaseSync returns.
            val responsePurchaseList = ArrayList<Triple<IAPProduct, String, Transaction>>()

            // check transaction
            if (TransactionInfo.transactions.isEmpty()) {
                TransactionInfo.loadTransactions()
            }

            for (transaction: Transaction in TransactionInfo.transactions) {
                var lebiStorePurchaseInfo: LebiStorePurchaseInfo? = null

                // from market
                if (transaction.marketId != IAPType.HIVE_LEBI.value) {
                    continue
                }

                try {
                    // The receipt holds the originalJson stored at purchase time. A transaction
                    // whose receipt cannot be parsed is skipped but stays in the saved list, so
                    // the next restore tries it again.
                    lebiStorePurchaseInfo = LebiStorePurchaseInfo(transaction.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid response data: $e")
                    finishRestoreTransactionResult = ResultAPI(ResultAPI.NETWORK, Code.IAPLebiRestoreNetworkError,  "[HiveIAP] LebiStore create LebiStorePurchaseInfo, invalid response data: $e")
                }

                if (lebiStorePurchaseInfo == null) {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid response data")
                    finishRestoreTransactionResult = ResultAPI(ResultAPI.NETWORK, Code.IAPLebiRestoreNetworkError, "[HiveIAP] LebiStore create LebiStorePurchaseInfo, invalid response data")
                    continue
                }

                val pidPurchaseData = JSONObject()
                try {
                    // 결제정보
                    val receiptPurchaseData = JSONObject()
                    putJsonValue(receiptPurchaseData, RequestKey.KEY_uid, lebiStorePurchaseInfo.uid)
                    putJsonValue(receiptPurchaseData, RequestKey.KEY_vid, lebiStorePurchaseInfo.vid)
                    val accountV4Data = AuthV4Impl.accountV4
                    // vid_type is added only when the receipt's vid, as a string, equals the
                    // signed-in account's vid. For example, a receipt vid of 1234 matches an
                    // account vid of "1234"; a receipt from another account is sent without
                    // vid_type.
                    if (lebiStorePurchaseInfo.vid.toString() == accountV4Data.vid) {
                        putJsonValue(receiptPurchaseData, RequestKey.KEY_vid_type, accountV4Data.vidType)
                    }
                    putJsonValue(receiptPurchaseData, RequestKey.KEY_tradeno, lebiStorePurchaseInfo.tradeNo)
                    putJsonValue(receiptPurchaseData, RequestKey.KEY_billitemid, lebiStorePurchaseInfo.billItemId)

                    putJsonValue(pidPurchaseData, RequestKey.KEY_receipt, receiptPurchaseData)
                    putJsonValue(pidPurchaseData, RequestKey.KEY_pid, transaction.productId)
                    putJsonValue(pidPurchaseData, RequestKey.KEY_market_pid, lebiStorePurchaseInfo.billItemId)
                    // Same fields as the purchase request in finishPurchaseTransaction, except
                    // that request_type is 2 here rather than 1, and pid, server id and additional
                    // info come from the saved transaction.
                    putJsonValue(pidPurchaseData, RequestKey.KEY_market_purchase_status, 1)
                    putJsonValue(pidPurchaseData, RequestKey.KEY_request_type, 2)
                    // At purchase time marketPid was set to com.prilerex.hivecore.Configuration.serverId, so
                    // that server id is resent here.
                    putJsonValue(pidPurchaseData, RequestKey.KEY_server_id, transaction.marketPid)
                    // purchase 시 사용된 추가 정보 전달
                    putJsonValue(pidPurchaseData, RequestKey.KEY_additionalinfo, transaction.gamePid)

                    // 요청 진행
                    IAPV2Network.purchaseSync(pidPurchaseData) { resultApi: ResultAPI, purchase: Purchase, product: IAPProduct?, purchaseData: String?, bLast: Boolean ->
                        LoggerImpl.i("[HiveIAP] LebiStore restore REQUEST_PURCHASE was: $resultApi")
                        // Only the final callback with a product and non-blank purchase data
                        // counts as restored; other callbacks feed only the error tracking below.
                        if (bLast && product != null && purchaseData != null && purchaseData.isNotBlank()) {
                            // transaction 삭제
                            if (TransactionInfo.transactions.isEmpty()) {
                                TransactionInfo.loadTransactions()
                            }
                            if (TransactionInfo.transactions.remove(transaction)) {
                                TransactionInfo.saveTransactions()
                            }
                            // purchaseToken is overwritten with the receipt JSON that was just
                            // sent, and that string becomes the restored store product's receipt
                            // further down.
                            transaction.purchaseToken = receiptPurchaseData.toString()
                            responsePurchaseList.add(Triple(product, purchaseData, transaction))
                        }
                        // Keeps the result with the largest errorCode: starting from null,
                        // callbacks with errorCode 2, then 5, then 3 leave the one with 5.
                        val currentResult = finishRestoreTransactionResult
                        if (currentResult == null ||
                            currentResult.errorCode < resultApi.errorCode) {
                            finishRestoreTransactionResult = resultApi
                        }
                        LoggerImpl.i("[HiveIAP] LebiStore restore finishRestoreTransactionResult : $finishRestoreTransactionResult")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    val message = "[HiveIAP] LebiStore restore HIVEIAP_PURCHASE_TRANSACTION_ERROR: $e"
                    LoggerImpl.e(message)
                    // An exception while building or sending replaces any earlier result outright,
                    // even one with a larger errorCode.
                    finishRestoreTransactionResult = ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPFailRestore, message)
                }
            } // end for loop

            // check result
            if (responsePurchaseList.isNotEmpty()) {
                // 성공
                val hiveReceiptList = ArrayList<MarketProduct>()
                // The four lists are filled together, so index i in each describes the same
                // restored purchase when they are passed to notifyRestoreFinish.
                val marketProductList = ArrayList<IAPProduct>()
                val purchaseDatas = ArrayList<String>()
                val purchaseInfoList = ArrayList<String>()
                for (e: Triple<IAPProduct, String, Transaction> in responsePurchaseList) {
                    for (lebiProduct in lebiStoreProducts) {
                        // orderId was set to the Lebi marketPid when the transaction was saved in
                        // purchase, so this pairs each restored entry with its store product.
                        // Entries with no matching product are left out of all four lists, which
                        // is why the logged count and the reported count can differ.
                        if (e.third.orderId == lebiProduct.marketPid) {
                            lebiProduct.receipt = e.third.purchaseToken
                            hiveReceiptList.add(lebiProduct)
                            marketProductList.add(e.first)
                            purchaseDatas.add(e.second)
                            // A null gamePid, the additional info given at purchase time, is
                            // passed on as an empty string.
                            purchaseInfoList.add(e.third.gamePid ?: "")
                            break
                        }
                    }
                }

                // Cleared before replying, so the restore listener can start a purchase straight
                // away.
                isPurchasing = false
                LoggerImpl.i("[HiveIAP] LebiStore restore success: ${responsePurchaseList.size}")
                IAPV2Impl.notifyRestoreFinish(ResultAPI(ResultAPI.SUCCESS, Code.Success, "[HiveIAP] LebiStore restore success: ${hiveReceiptList.size}"), hiveReceiptList, marketProductList, purchaseDatas, purchaseInfoList, restoreListener)
            } else {
                // 실패
                var restoreResult = finishRestoreTransactionResult
                // Null only when no purchaseSync callback ran and nothing failed, for example when
                // no Lebi transaction was left in the list by the time the thread started.
                if (restoreResult == null) {
                    LoggerImpl.i("[HiveIAP] LebiStore restore transaction is nothing.")
                    restoreResult = ResultAPI(ResultAPI.RESTORE_NOT_OWNED, Code.IAPNothingToRestore, "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED")
                } else {
                    LoggerImpl.w("[HiveIAP] LebiStore restore error: $restoreResult")
                }

                isPurchasing = false
                IAPV2Impl.replyRestore(restoreResult, null, restoreListener)
            }
        }).start()
    }

    /**
     * Asks the helper for the balance and posts the answer to the main looper. A failed result or
     * a null balance is reported as 0 together with the original result, so price checks in
     * purchase see an empty wallet.
     */
    override fun getBalanceInfo(listener: IAPBalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore balance")
        val handler = Handler(Looper.getMainLooper())
        mHelper.balance { result: ResultAPI, balance: LebiStoreBalance? ->
            handler.post {
                var remain = 0
                if (result.isSuccess && balance != null) {
                    remain = balance.total
                }
                listener.onIAPBalance(result, remain)
            }
        }
    }

    /**
     * Passes the product list from initialize to the inherited internalShopInfo, so a successful
     * initialize must come first.
     */
    override fun getShopInfo(locationCode: String, listener: IAPShopInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore shopInfo")
        internalShopInfo("LebiStore", lebiStoreProducts, locationCode, listener)
    }

    /**
     * Resets both flags but keeps mHelper and lebiStoreProducts; only a later initialize replaces
     * them.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] LebiStore destroy")
        isInitialized = false
        isPurchasing = false
        super.onDestroy(activity)
    }

    @Synchronized override fun purchase(pid: String, listener: InternalPurchaseListener) {
        LoggerImpl.v("[HiveIAP] LebiStore purchase")
        // Helper callbacks are posted through this handler, so saving the transaction and calling
        // finishPurchaseTransaction happen on the main thread.
        val handler = Handler(Looper.getMainLooper())

        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] LebiStore purchase error: now Purchasing!")
            IAPV2Impl.replyPurchase(ResultAPI(ResultAPI.IN_PROGRESS, Code.IAPInProgressPurchasing, "[HiveIAP] LebiStore purchase error: now Purchasing!"), null, listener)
            return
        }

        // 비회원 상태에서는 회원 가입을 유도 팝업 출력후 끝내버림
        if (AuthV4Impl.accountV4.uid.isNullOrBlank()) {
            LoggerImpl.e("[HiveIAP] LebiStore purchase error: Need to sync to HIVE!")
            // The UI activity opens with a sensor orientation matching whether the most recent
            // activity is in portrait.
            val intent: Intent = Intent()
                .putExtra("hive_ui_activity_orientation",
                    if (Util.isPortrait(HiveActivity.getRecentActivity())) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
            HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, object:OnActivityLifecycle() {
                lateinit var dialog: LebiStorePurchaseErrorDialog
                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)
                    dialog = LebiStorePurchaseErrorDialog(activity) {
                        IAPV2Impl.replyPurchase(ResultAPI(ResultAPI.INVALID_SESSION, Code.IAPNeedLogin, ""), null, listener)
                        activity.finish()
                    }
                    dialog!!.show()
                }
                override fun onDestroy(activity: Activity) {
                    // The dialog is dismissed when the host activity is destroyed while
                    // isCalledFinish is false, so it does not outlive its activity.
                    if (!isCalledFinish)
                        dialog.dismiss()
                    super.onDestroy(activity)
                }
            })

            return
        }

        // Set before the asynchronous balance call, so another purchase or a restore arriving
        // during the balance check or the dialogs is refused.
        isPurchasing = true

        // 잔고를 조회 가격과 비교 처리
        getBalanceInfo(object :IAPBalanceInfoListener{
            override fun onIAPBalance(result: ResultAPI, balance: Int) {
                // getProductInfo is inherited. A missing product or a blank marketPid ends the
                // purchase with IAPNeedShopInitialize and clears the busy flag.
                val productInfo: IAPProduct? = getProductInfo(pid)
                val marketPid: String? = productInfo?.marketPid
                // A missing price becomes 0.0, but that case exits just below anyway because
                // productInfo is then null.
                val productPrice: Double = productInfo?.price ?: 0.0

                LoggerImpl.i("[HiveIAP] LebiStore purchase marketPid: $marketPid")
                if (marketPid == null || marketPid.isBlank() || productInfo == null) {
                    LoggerImpl.w("[HiveIAP] LebiStore purchase error: need product info for market pid: $marketPid")
                    IAPV2Impl.replyPurchase(ResultAPI(ResultAPI.INVALID_PARAM, Code.IAPNeedShopInitialize, "[HiveIAP] LebiStore purchase error: need product info for market pid"), null, listener)
                    isPurchasing = false
                    return
                }

                // A failed balance arrives as 0, so any positive price opens the charge dialog.
                // For example, a price of 6.0 against a balance of 5 charges first, while 5.0
                // against 5 buys directly, because the test is strictly greater.
                LoggerImpl.i("[HiveIAP] LebiStore purchase - productPrice : $productPrice, balance : $balance")
                // 상품 가격이 잔고보다 큰 경우
                if (productPrice > balance) {
                    val intent: Intent = Intent()
                        .putExtra("hive_ui_activity_orientation",
                            if (Util.isPortrait(HiveActivity.getRecentActivity())) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                            else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                    HiveUiActivity.launch(
                        HiveActivity.getRecentActivity(),
                        intent,
                        object : OnActivityLifecycle() {
                            lateinit var dialog: LebiStoreChargeDialog
                            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                                super.onCreate(activity, savedInstanceState)
                                dialog = LebiStoreChargeDialog(activity, balance, object:LebiStoreChargeDialog.LebiChargeListener {
                                    // Cancelling the charge popup replies CANCELED, clears the
                                    // busy flag and closes the host activity; no store purchase is
                                    // made.
                                    override fun onCancel() {
                                        LoggerImpl.w("[HiveIAP] LebiStore purchase error: lebi charge popup user canceled.")
                                        IAPV2Impl.replyPurchase(ResultAPI(ResultAPI.CANCELED, Code.IAPCancelPayment, "[HiveIAP] LebiStore purchase error: lebi charge popup user canceled."), null, listener)
                                        isPurchasing = false
                                        activity.finish()
                                    }
                                    // Opens the charge web page through showCharge and closes this
                                    // dialog's host right away. When the web page closes,
                                    // showCharge reads the balance again, and the listener below
                                    // then buys through the helper whatever that balance or its
                                    // result is.
                                    override fun onCharge() {
                                        // 구매 요청
                                        // 충전 url 요청
                                        showCharge(object: IAPBalanceInfoListener {
                                            override fun onIAPBalance(resultApi: ResultAPI, balance: Int) {
                                                mHelper.purchase(pid, marketPid, listener.additionalInfo) { result: ResultAPI, pid: String, marketPid: String, additionalInfo: String?, lebiStorePurchaseInfo: LebiStorePurchaseInfo? ->
                                                    handler.post {
                                                        // 트랜젝션 저장
                                                        if (result.isSuccess && lebiStorePurchaseInfo != null) {
                                                            // Saved before finishPurchaseTransaction, so a
                                                            // purchase the store accepted but the server never
                                                            // confirmed can be replayed by restore. orderId
                                                            // keeps the Lebi marketPid, marketPid keeps the
                                                            // server id, and receipt keeps the store's original
                                                            // JSON, which restore parses again.
                                                            val transaction: Transaction = Transaction()
                                                            transaction.marketId        = IAPType.HIVE_LEBI.value
                                                            transaction.orderId         = marketPid
                                                            transaction.productId       = pid
                                                            transaction.marketPid       = com.prilerex.hivecore.Configuration.serverId
                                                            transaction.gamePid         = additionalInfo
                                                            transaction.receipt         = lebiStorePurchaseInfo.originalJson
                                                            TransactionInfo.addTransaction(transaction)
                                                        }

                                                        // 구매 진행
                                                        finishPurchaseTransaction(result, pid, marketPid, lebiStorePurchaseInfo, listener)
                                                    }
                                                }
                                            }
                                        }) // end showCharge
                                        activity.finish()
                                    }})
                                dialog!!.show()
                            }
                            override fun onDestroy(activity: Activity) {
                                if (!isCalledFinish)
                                    dialog.dismiss()
                                super.onDestroy(activity)
                            }
                        }
                    )
                } else {
                    // 구매 요청
                    mHelper.purchase(pid, marketPid, listener.additionalInfo) { result: ResultAPI, pid: String, marketPid: String, additionalInfo: String?, lebiStorePurchaseInfo: LebiStorePurchaseInfo? ->
                        handler.post {
                            // Same save as in the charge path: only a successful result with
                            // purchase info creates a transaction, and failures go straight to
                            // finishPurchaseTransaction.
                            if (result.isSuccess && lebiStorePurchaseInfo != null) {
                                val transaction = Transaction()
                                transaction.marketId    = IAPType.HIVE_LEBI.value
                                transaction.orderId     = marketPid
                                transaction.productId   = pid
                                transaction.marketPid   = com.prilerex.hivecore.Configuration.serverId
                                transaction.gamePid     = additionalInfo
                                transaction.receipt     = lebiStorePurchaseInfo.originalJson
                                TransactionInfo.addTransaction(transaction)
                            }
                            // 구매 진행
                            finishPurchaseTransaction(result, pid, marketPid, lebiStorePurchaseInfo, listener)
                        }
                    }
                }
            }})
    }

    /**
     * Builds a key=value parameter string from the signed-in account, the device and the WeChat
     * state. It then opens the helper's charge URL in a web view dialog. Closing the dialog calls
     * getBalanceInfo with the given listener, so callers receive the balance after charging.
     */
    override fun showCharge(listener: IAPBalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore showCharge")

//        [전송 값]
//        uid                     = one account uid 값
//        sessionKey_hive         = one account session
//        vid                     = one account vid
//        vid_type                = one account vid type    - v1, v4
//        sessionKey_lc           = one account access token
//        appid                   = appid
//        did                     = DID
//        wid                     = Wechat AppID
//        isWcht                  = 위챗 결제가 가능한가? Y, N
//        accType                 = accType i 로 세팅
//        sessionkey              = v1 혹은 v4 둘중 하나가 들어갈텐데, 이게 hive session key임
//        enable_cookie           = no
        val accountV4 = AuthV4Impl.accountV4
        // Missing account values become empty strings, so every key is present in the parameter
        // string.
        val commandMap = HashMap<String, String>()
        commandMap["uid"]           = accountV4.uid ?: ""
        commandMap["sessionKey_hive"] = accountV4.uidSession ?: ""
        commandMap["vid"]           = accountV4.vid ?: ""
        commandMap["vid_type"]      = accountV4.vidType ?: ""
        commandMap["sessionKey_lc"] = accountV4.accessToken ?: ""
        commandMap["appid"]         = com.prilerex.hivecore.Configuration.appId
        commandMap["did"]           = Property.INSTANCE.getValue(AuthKeys.DID) ?: ""
        commandMap["wid"]           = LebiOnWXPay.wechatAppId
        // WeChat payment is offered as "Y" only when the WeChat app id and payment key are both
        // non-blank and the WeChat app is installed, as checked against the recent activity.
        val isUserCanPayWechat: Boolean = !LebiOnWXPay.wechatAppId.isBlank()
                &&!LebiOnWXPay.wechatPaymentKey.isBlank()
                && LebiOnWXPay.isWechatAppInstalled(HiveActivity.getRecentActivity())
        commandMap["isWcht"]        = if (isUserCanPayWechat) "Y" else "N"
        commandMap["accType"]       = "i"

        val vidType: String = accountV4.vidType ?: ""
        // The session key follows vidType: "v1" reads ACCOUNT_SESSION_KEY, "v4" reads
        // HIVE_SESSION, and a blank or any other vid type sends an empty sessionkey.
        if (vidType.isBlank()) {
            commandMap["sessionkey"]= ""
        } else if (accountV4.vidType.equals("v1")) {
            commandMap["sessionkey"]= Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
        } else if (accountV4.vidType.equals("v4")) {
            commandMap["sessionkey"]= Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION, "")
        } else {
            commandMap["sessionkey"]= ""
        }

        commandMap["enable_cookie"] = "no"

        var param: String
        // Joins the entries as key=value with '&' only between pairs, so entries a=1 and b=2 give
        // "a=1&b=2". HashMap iteration order is not fixed, so the order of the pairs can vary.
        StringBuilder().let {
            it.apply {
                val iter = commandMap.entries.iterator()
                while (iter.hasNext()) {
                    val entry = iter.next()
                    append(entry.key)
                    append('=')
                    append(entry.value)
                    if (iter.hasNext())
                        append('&')
                }
                param = it.toString()
            }
        }

        val intent: Intent = Intent().putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, object:OnActivityLifecycle() {
            lateinit var dialog: IAPWebViewDialog
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                // The charge URL comes from mHelper, so initialize must have run before
                // showCharge.
                dialog = IAPWebViewDialog(activity, IAPWebViewDialog.ACTION_TYPE.ACTION_LEBISTORE, mHelper.getChargeUrl(), param) {
                    getBalanceInfo(listener)
                }
                dialog!!.show()
            }
            override fun onDestroy(activity: Activity) {
                if (!isCalledFinish)
                    dialog.dismiss()
                super.onDestroy(activity)
            }
        })
    }

    /**
     * Always replies NOT_SUPPORTED with a null market list, on the caller's thread.
     */
    override fun showMarketSelection(listener: IAPMarketInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore showMarketSelection")
        LoggerImpl.w("[HiveIAP] LebiStore showMarketSelection not supported api")
        listener.onIAPMarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, Code.IAPMarketNotSupportedAPI, "[HiveIAP] LebiStore showMarketSelection not supported api"), null)
    }

    /**
     * With a successful store result and purchase info, sends the receipt to the server as request
     * type 1 with purchase status 1 and finishes in the network callback. Otherwise it sends a
     * failure record with status 0, a null receipt and the store's message. It then replies at
     * once with the store's result, as it also does when building the success request throws.
     * isPurchasing is cleared on every path.
     */
    private fun finishPurchaseTransaction(result: ResultAPI, pid: String, marketPid: String, lebiStorePurchaseInfo: LebiStorePurchaseInfo?, purchaseListener: InternalPurchaseListener) {
        var purchaseResult: ResultAPI? = result
        LoggerImpl.d("[HiveIAP] LebiStore finish purchase transaction: $purchaseResult")

        // -----------------------------------------------------------------------------------------
        // 거래건 처리 요청의 응답
        if (result.isSuccess && lebiStorePurchaseInfo != null) {
            val pidPurchaseData = JSONObject()
            try {
                // 결제정보
                val receiptPurchaseData = JSONObject()
                putJsonValue(receiptPurchaseData, RequestKey.KEY_uid, lebiStorePurchaseInfo.uid)
                putJsonValue(receiptPurchaseData, RequestKey.KEY_vid, lebiStorePurchaseInfo.vid)
                val accountV4Data: AccountV4 = AuthV4Impl.accountV4
                if (lebiStorePurchaseInfo.vid.toString() == accountV4Data.vid) {
                    putJsonValue(receiptPurchaseData, RequestKey.KEY_vid_type, accountV4Data.vidType)
                }
                putJsonValue(receiptPurchaseData, RequestKey.KEY_tradeno, lebiStorePurchaseInfo.tradeNo)
                putJsonValue(receiptPurchaseData, RequestKey.KEY_billitemid, lebiStorePurchaseInfo.billItemId)

                putJsonValue(pidPurchaseData, RequestKey.KEY_receipt, receiptPurchaseData)
                putJsonValue(pidPurchaseData, RequestKey.KEY_pid, pid)
                putJsonValue(pidPurchaseData, RequestKey.KEY_market_pid, lebiStorePurchaseInfo.billItemId)
                putJsonValue(pidPurchaseData, RequestKey.KEY_market_purchase_status, 1)
                putJsonValue(pidPurchaseData, RequestKey.KEY_request_type, 1)
                // purchase 시 사용된 추가 정보 전달
                putJsonValue(pidPurchaseData, RequestKey.KEY_additionalinfo, purchaseListener.additionalInfo)

                // 요청 진행
                IAPV2Network.purchase(pidPurchaseData) { networkResult: ResultAPI, purchase: Purchase, marketProduct: IAPProduct?, purchaseData: String?, bLast: Boolean ->
                    LoggerImpl.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE: $networkResult")

                    // transaction info 제거
                    if (bLast) {
                        // On the last callback, the saved transaction is removed using a fresh
                        // Transaction with only marketId, orderId and productId, the same values
                        // set when it was saved. The list is written back only if the removal
                        // found a match.
                        val marketId: Int = IAPType.HIVE_LEBI.value
                        val transaction: Transaction = Transaction()
                        transaction.marketId    = marketId
                        transaction.orderId     = marketPid
                        transaction.productId   = pid
                        if (TransactionInfo.transactions.isEmpty()) {
                            TransactionInfo.loadTransactions()
                        }
                        if (TransactionInfo.transactions.remove(transaction)) {
                            TransactionInfo.saveTransactions()
                        }
                    }

                    var hiveReceipt: MarketProduct? = null
                    if (networkResult.isSuccess) {
                        // On server success the store product is looked up by the Lebi marketPid;
                        // with no match or a failed result, hiveReceipt stays null and
                        // notifyPurchaseFinish gets no store receipt.
                        hiveReceipt = lebiStoreProducts.firstOrNull { marketPid == it.marketPid }
                    }
                    hiveReceipt?.receipt = receiptPurchaseData.toString()

                    // reset purchasing
                    isPurchasing = false

                    // Report result of purchase
                    IAPV2Impl.notifyPurchaseFinish(networkResult, hiveReceipt, marketProduct, purchaseData, purchaseListener)
                } // end purchase
                // Returning here skips the failure reply below, so the listener is answered only
                // from the network callback.
                return
            } catch (e: java.lang.Exception) {
                // An exception while building or sending leaves the saved transaction in place for
                // restore, then falls through to the failure reply below.
                LoggerImpl.e("[HiveIAP] LebiStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: $e")
                purchaseResult = ResultAPI(ResultAPI.NEED_RESTORE, Code.IAPNeedRestore, "[HiveIAP] LebiStore purchase Error : $e")
            }
        } else {
            // -------------------------------------------------------------------------------------
            // 거래건 처리 요청의 응답이 FAIL

            // purchase가 이상하면 상태값 로깅
            try {
                // Reports the failed attempt to the server; the response is only logged and does
                // not change what the listener receives.
                val pidPurchaseData = JSONObject()
                // 결제정보
                putJsonValue(pidPurchaseData, RequestKey.KEY_receipt, JSONObject.NULL)
                putJsonValue(pidPurchaseData, RequestKey.KEY_pid, pid)
                putJsonValue(pidPurchaseData, RequestKey.KEY_market_pid, marketPid)
                putJsonValue(pidPurchaseData, RequestKey.KEY_market_purchase_status, 0)
                putJsonValue(pidPurchaseData, RequestKey.KEY_market_fail_msg, result.message)
                putJsonValue(pidPurchaseData, RequestKey.KEY_request_type, 1)
                // purchase 시 사용된 추가 정보 전달
                putJsonValue(pidPurchaseData, RequestKey.KEY_additionalinfo, purchaseListener.additionalInfo)

                IAPV2Network.purchase(pidPurchaseData) { networkResult: ResultAPI, purchase: Purchase, marketProduct: IAPProduct?, purchaseData: String?, bLast: Boolean ->
                    LoggerImpl.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): $networkResult")
                } // end purchase
            } catch (e: java.lang.Exception) {
                LoggerImpl.w("[HiveIAP] LebiStore REQUEST_PURCHASE(Fail log) error: $e")
            }
        }

        // 실패 응답
        isPurchasing = false
        // Reached after a store failure or an exception on the success path; the listener gets the
        // store's original result with no product.
        IAPV2Impl.replyPurchase(result, null, purchaseListener)
    }


}
