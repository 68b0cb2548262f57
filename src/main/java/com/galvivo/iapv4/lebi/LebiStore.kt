/*
 * Connects the game to the HIVE_LEBI market and drives its balance checks, purchases, top-ups,
 * restores and transaction completion. marketConnect must run first: it creates the helper that
 * every other call uses and, on success, fills the product list. A purchase first checks the busy
 * flags and the signed-in account, then fetches the balance. It then either opens a charge dialog
 * or buys directly, and it stores each successful purchase in IAPV4Impl.TransactionInfo before
 * reporting it. restore rebuilds receipts from those stored records. transactionFinish and
 * transactionMultiFinish remove the records and clear the shared isPurchasing and isRestoring
 * flags, so that a new purchase or restore can start.
 */
package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.galvivo.HiveActivity
import com.galvivo.IAPV4.IAPV4BalanceInfoListener
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4ReceiptLebi
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.IAPWebViewDialog
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import com.galvivo.ui.Util

/**
 * A single shared instance, so the busy flags, the helper and the product list are process-wide
 * state seen by every caller.
 */
internal object LebiStore : BaseMarketAPI() {
    /**
     * Assigned anew on each marketConnect. Balance, purchase and charge-URL calls all go through
     * it, so they need a prior connect.
     */
    internal lateinit var mHelper : LebiStoreHelper
    /**
     * Set only inside purchase, once all pre-checks pass. It is cleared by
     * finishPurchaseTransaction, by the missing-product early exit, by both transaction-finish
     * methods and by onDestroy.
     */
    internal var isPurchasing = false
    /**
     * Set by restore when at least one stored HIVE_LEBI transaction exists. It is cleared by
     * finishRestoreTransaction, by both transaction-finish methods and by onDestroy.
     */
    internal var isRestoring = false
    /**
     * Assigned only when helper initialization succeeds with a non-null item list. It is the list
     * handed to internalProductInfo.
     */
    internal lateinit var lebiStoreProducts: ArrayList<LebiStoreProduct>
    /**
     * Replaced wholesale by the asynchronous blacklist callback on each marketConnect.
     */
    internal lateinit var lebiBlackListUrl: ArrayList<String>

    init {
        LoggerImpl.v("[HiveIAP] create LebiStore")
    }

    /**
     * Reports the balance as the helper's total. Any failure or missing balance object is reported
     * as 0 together with the converted result.
     */
    override fun getBalanceInfo(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore balance")
        val handler = Handler(Looper.getMainLooper())
        // The callback can arrive on any thread. The code converts the error code there, then
        // posts to the main looper so the listener always runs on the main thread.
        mHelper.balance { result, balance ->
            lebiIAPV4ErrorCodeConvert(result)
            handler.post {
                // Example: a success with total 120 reports 120, while a network error reports 0.
                // Because purchase ignores the result, a failed fetch makes any positive price
                // look unaffordable.
                listener.onIAPV4Balance(result, if (result.isSuccess && balance != null) { balance.total } else { 0 })
            }
        }
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore shopInfo")
        // Lookup and reporting are left to the base class, working over the list cached by
        // marketConnect.
        internalProductInfo("LebiStore", lebiStoreProducts, listener)
    }

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore marketConnect")

        val handler = Handler(Looper.getMainLooper())
        // A fresh helper is created before the market-data check, so even a failed connect
        // replaces the previous helper.
        mHelper = LebiStoreHelper()

        val iapTypeList = ArrayList<IAPV4Type>()
        iapTypeList.add(IAPV4Type.HIVE_LEBI)

        // With no market data, failure is reported synchronously on the caller's thread and helper
        // initialization is never started.
        if (!isMarketValueInitialized) {
            LoggerImpl.e("[HiveIAP] LebiStore market data is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] LebiStore market data is nothing."), iapTypeList)
            return
        }

        market.marketPidList.forEach {
            val desc = "[HiveIAP] LebiStore pid : $it"
            LoggerImpl.i(desc)
        }

        // Initialization is asynchronous. isInitialized and the product list only change inside
        // this callback, after the helper answers.
        mHelper.initialize {
            result, itemList ->

            LoggerImpl.iL("[HiveIAP] LebiStore onLebiStoreInitializeListener: $result, itemList: $itemList")
            LoggerImpl.iR("[HiveIAP] LebiStore onLebiStoreInitializeListener: $result, itemList: ")
            lebiIAPV4ErrorCodeConvert(result)

            // Both conditions are required: a success code with a null item list still counts as a
            // failed initialization.
            val initialized = result.isSuccess && itemList != null
            if (initialized) {
                LoggerImpl.i("[HiveIAP] LebiStore initialize success")
                lebiStoreProducts = itemList!!.lebiStoreProductList
            } else {
                LoggerImpl.w("[HiveIAP] LebiStore initialize failed")
            }
            // Set after the product list is stored, so anything that sees isInitialized true also
            // finds the list assigned.
            isInitialized = initialized

            // The listener gets the converted result on the main thread. The market type list
            // always holds exactly HIVE_LEBI.
            handler.post {
                listener.onIAPV4MarketInfo(result, iapTypeList)
            }
        }

        // Black List
        mHelper.requestBlackListScheme {
            // The blacklist request starts right after initialize without waiting for it, so the
            // two callbacks may finish in either order.
            blackListUrlList ->
            lebiBlackListUrl = blackListUrlList
        }
    }

    /**
     * Clears both busy flags so that a later session is not blocked by an operation left
     * unfinished when the activity went away.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] LebiStore destroy")

        isInitialized = false
        isPurchasing = false
        isRestoring = false

        super.onDestroy(activity)
    }

    /**
     * The object's monitor makes the flag checks and the later set of isPurchasing atomic with
     * respect to other purchase calls. The asynchronous callbacks run after the lock is released.
     */
    @Synchronized
    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.v("[HiveIAP] LebiStore purchase")

        val handler = Handler(Looper.getMainLooper())

        // permit only one purchase or restore at once
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] LebiStore purchase error: now Purchasing!")
            // Rejected calls report with a null receipt and leave the flags untouched, because
            // they still belong to the operation in progress.
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] LebiStore purchase error: now Purchasing!"),
                null,
                listener
            )
            return
        }
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] LebiStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] LebiStore purchase error: now Restoring!"),
                null,
                listener
            )
            return
        }

        val account = HiveLifecycle.getAccount()
        // Both the uid and the session must be present. Otherwise a sign-in error dialog is shown
        // and the listener hears nothing until that dialog's callback fires.
        if (account.uid.isNullOrBlank() || account.uidSession.isNullOrBlank()) {
            LoggerImpl.e("[HiveIAP] LebiStore purchase error: Need to sync to HIVE!")
            val uiIntent = Intent().apply {
                // The UI activity is locked to the sensor orientation family of the most recent
                // activity, portrait or landscape.
                putExtra("hive_ui_activity_orientation", if (Util.isPortrait(HiveActivity.getRecentActivity())) { ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT } else { ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE })
            }
            HiveUiActivity.launch(HiveActivity.getRecentActivity(), uiIntent, object : OnActivityLifecycle() {
                lateinit var dialog: LebiStorePurchaseErrorDialog
                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)
                    dialog = LebiStorePurchaseErrorDialog(activity) {
                        // Reports INVALID_SESSION with IAPV4NeedSignIn and closes the host
                        // activity. isPurchasing was never set on this path, so nothing needs
                        // resetting.
                        IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.IAPV4NeedSignIn, ""), null, listener)
                        activity.finish()
                    }
                    dialog.show()
                }

                override fun onDestroy(activity: Activity) {
                    // When isCalledFinish is false, the dialog is dismissed here so it does not
                    // outlive the activity window it belongs to.
                    if (!isCalledFinish) {
                        dialog.dismiss()
                    }
                    super.onDestroy(activity)
                }
            })
            return
        }

        // Set before the asynchronous balance request, so any purchase or restore arriving
        // meanwhile is rejected as in progress.
        isPurchasing = true

        // Only the balance number is used from this callback. Its result code is not consulted.
        getBalanceInfo(object : IAPV4BalanceInfoListener{
            override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
                val product = getProductInfo(marketPid)
                // An unknown product yields a price of 0.0, but that case exits just below before
                // any comparison.
                val productPrice = product?.price ?: 0.0

                LoggerImpl.i("[HiveIAP] LebiStore purchase marketPid: $marketPid")

                // This exit bypasses finishPurchaseTransaction, so the flag is cleared by hand
                // here.
                if (marketPid.isBlank() || product == null) {
                    LoggerImpl.w("[HiveIAP] LebiStore purchase error: need product info for market pid: $marketPid")
                    IAPV4Impl.onPurchaseFinish(
                        ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] LebiStore purchase error: need product info for market pid"),
                        null,
                        listener
                    )
                    isPurchasing = false
                    return
                }

                LoggerImpl.iL("[HiveIAP] LebiStore purchase - productPrice : $productPrice, balance : $balance")
                LoggerImpl.iR("[HiveIAP] LebiStore purchase - productPrice : $productPrice, balance : ")
                // Compares a Double price with an Int balance. Example: a price of 6.0 against a
                // balance of 5 opens the charge dialog, while 5.0 against 5 buys directly.
                if (productPrice > balance) {
                    val uiIntent = Intent().apply {
                        putExtra("hive_ui_activity_orientation", if (Util.isPortrait(HiveActivity.getRecentActivity())) { ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT } else { ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE })
                    }
                    HiveUiActivity.launch(HiveActivity.getRecentActivity(), uiIntent, object : OnActivityLifecycle() {
                        lateinit var dialog: LebiStoreChargeDialog
                        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                            super.onCreate(activity, savedInstanceState)
                            // The dialog receives the balance fetched above. Its listener decides
                            // whether the purchase ends as cancelled or goes ahead.
                            dialog = LebiStoreChargeDialog(activity, balance, object : LebiStoreChargeDialog.LebiChargeListener {
                                override fun onCancel() {
                                    // Cancelling ends the purchase through the normal finish path,
                                    // which clears isPurchasing and reports CANCELED with no
                                    // receipt.
                                    finishPurchaseTransaction(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, "[HiveIAP] LebiStore charge canceled"), marketPid, additionalInfo, null, listener)
                                }

                                override fun onCharge() {
                                    // Charging runs the same helper purchase, with the same
                                    // storage and reporting, as the direct branch below.
                                    mHelper.purchase(marketPid, marketPid, additionalInfo) { result2, productId, marketPid2, developerPayload, info ->
                                        lebiIAPV4ErrorCodeConvert(result2)

                                        handler.post {
                                            if (result2.isSuccess && info != null) {
                                                // 영수증 처리를 위해 미리 저장
                                                val transaction = IAPV4Impl.TransactionInfo.Transaction(IAPV4Type.HIVE_LEBI.value, marketPid2)
                                                transaction.run {
                                                    this.serverId = Configuration.serverId
                                                    this.additionalInfo = developerPayload
                                                    this.purchaseVid = info.vid.toString()
                                                    // The raw JSON is kept so that restore and
                                                    // transactionFinish can rebuild a
                                                    // LebiStorePurchaseInfo from it later.
                                                    this.receipt = info.originalJson
                                                }
                                                IAPV4Impl.TransactionInfo.add(transaction)
                                            }
                                            // Called for failures too. In that case no record is
                                            // stored and the listener gets the converted error
                                            // with a null receipt.
                                            finishPurchaseTransaction(result2, marketPid2, developerPayload, info, listener)
                                        }
                                    }
                                }
                            })
                            dialog.show()
                        }

                        override fun onDestroy(activity: Activity) {
                            if (!isCalledFinish) {
                                dialog.dismiss()
                            }
                            super.onDestroy(activity)
                        }
                    })
                } else {
                    // purchase
                    mHelper.purchase(marketPid, marketPid, additionalInfo) { result2, productId, marketPid2, developerPayload, info ->
                        lebiIAPV4ErrorCodeConvert(result2)

                        // The record is stored before finishPurchaseTransaction reports, so a
                        // listener that calls transactionFinish straight away will find it.
                        handler.post {
                            if (result2.isSuccess && info != null) {
                                // 영수증 처리를 위해 미리 저장
                                val transaction = IAPV4Impl.TransactionInfo.Transaction(IAPV4Type.HIVE_LEBI.value, marketPid2)
                                transaction.run {
                                    this.serverId = Configuration.serverId
                                    this.additionalInfo = developerPayload
                                    this.purchaseVid = info.vid.toString()
                                    this.receipt = info.originalJson
                                }
                                IAPV4Impl.TransactionInfo.add(transaction)
                            }
                            finishPurchaseTransaction(result2, marketPid2, developerPayload, info, listener)
                        }
                    }
                }
            }
        })
    }

    /**
     * Builds a receipt only when the result is a success, the pid maps to a known product and
     * purchase info exists. Otherwise the receipt is null. The stored transaction stays in place
     * until transactionFinish removes it.
     */
    private fun finishPurchaseTransaction(result: ResultAPI, marketPid: String, additionalInfo: String?, purchaseInfo: LebiStorePurchaseInfo?, purchaseListener: IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] LebiStore finish purchase transaction: $result")

        var receiptLebi: IAPV4ReceiptLebi? = null
        val product = getProductInfo(marketPid)
        if (result.isSuccess && product != null && purchaseInfo != null) {
            receiptLebi = IAPV4ReceiptLebi(product, additionalInfo, purchaseInfo)
        }
        // Cleared before the listener runs, so the listener can start another purchase from inside
        // its own callback.
        isPurchasing = false
        IAPV4Impl.onPurchaseFinish(result, receiptLebi, purchaseListener)
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] LebiStore restore")

        val result: ResultAPI
        // Each branch assigns the result once. Only the branch that finds stored Lebi transactions
        // bypasses the shared report at the end.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] LebiStore restore error: now Purchasing!")
            result = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] LebiStore restore error: now Purchasing!")
        } else if (isRestoring) {
            LoggerImpl.e("[HiveIAP] LebiStore restore error: now Restoring!")
            result = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] LebiStore restore error: now Restoring!")
        } else  {
            // 영수증이 있는지 확인
            for (transaction: IAPV4Impl.TransactionInfo.Transaction in IAPV4Impl.TransactionInfo.get()) {
                // The loop does not stop at the first match. Any single HIVE_LEBI record is enough
                // to start a restore.
                if (transaction.marketId == IAPV4Type.HIVE_LEBI.value) {
                    isRestoring = true
                }
            }

            if (isRestoring) {
                finishRestoreTransaction(listener)
                return
            } else {
                LoggerImpl.i("[HiveIAP] LebiStore restore transaction is nothing")
                result = ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED")
            }
        }
        // Reached for both in-progress cases and when nothing is owned, always with a null receipt
        // list.
        IAPV4Impl.onRestoreFinish(result, null, listener)
    }

    /**
     * Turns every stored HIVE_LEBI record back into a receipt. Records whose JSON fails to parse,
     * or whose pid is no longer in the product list, are skipped but stay stored. Example: three
     * records with one bad JSON give a success with 2 receipts.
     */
    private fun finishRestoreTransaction(restoreListener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] LebiStore finish restore transaction")
        val receiptList: ArrayList<IAPV4Receipt> = ArrayList<IAPV4Receipt>()

        for (transaction: IAPV4Impl.TransactionInfo.Transaction in IAPV4Impl.TransactionInfo.get()) {
            if (transaction.marketId == IAPV4Type.HIVE_LEBI.value) {
                var response: LebiStorePurchaseInfo? = null
                try {
                    response = LebiStorePurchaseInfo(transaction.receipt)
                } catch (ex: Exception) {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid response data: $ex")
                }

                val product = getProductInfo(transaction.marketPid)
                if (product == null || response == null) {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid response data")
                    continue
                }

                receiptList.add(
                    IAPV4ReceiptLebi(product, transaction.additionalInfo ?: "", response)
                )
            }
        }

        // When every record was skipped, the outcome is the same as owning nothing.
        if (receiptList.isEmpty()) {
            LoggerImpl.i("[HiveIAP] LebiStore restore not owned.")
            isRestoring = false
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] LebiStore restore not owned"), null, restoreListener)
            return
        }

        val desc = "[HiveIAP] LebiStore restore success: ${receiptList.size}"
        // The flag is cleared before the listener is called, on both the empty and the success
        // path.
        isRestoring = false
        LoggerImpl.i(desc)
        IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, desc), receiptList, restoreListener)

    }

    /**
     * Opens the web top-up page and, once that page's dialog reports back, fetches the balance
     * again and reports it through the same listener. It uses the same sign-in gate as purchase.
     */
    override fun showCharge(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore showCharge")

        val account = HiveLifecycle.getAccount()
        if (account.uid.isNullOrBlank() || account.uidSession.isNullOrBlank()) {
            LoggerImpl.e("[HiveIAP] LebiStore purchase error: Need to sync to HIVE!")
            val uiIntent = Intent().apply {
                putExtra("hive_ui_activity_orientation", if (Util.isPortrait(HiveActivity.getRecentActivity())) { ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT } else { ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE })
            }
            HiveUiActivity.launch(HiveActivity.getRecentActivity(), uiIntent, object : OnActivityLifecycle() {
                lateinit var dialog: LebiStorePurchaseErrorDialog
                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)
                    dialog = LebiStorePurchaseErrorDialog(activity) {
                        // Called straight from the dialog callback with a balance of 0, not posted
                        // through a handler.
                        listener.onIAPV4Balance(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.IAPV4NeedSignIn, ""), 0)
                        activity.finish()
                    }
                    dialog.show()
                }

                override fun onDestroy(activity: Activity) {
                    if (!isCalledFinish) {
                        dialog.dismiss()
                    }
                    super.onDestroy(activity)
                }
            })
            return
        }

        val wechatAppId = LebiOnWXPay.wechatAppId
        val map: HashMap<String, String> = HashMap<String, String>().apply {
            this.put("uid", account.uid ?: "")
            this.put("sessionKey_hive", account.uidSession ?: "")
            this.put("vid", account.vid ?: "")
            this.put("vid_type", account.vidType ?: "")
            this.put("sessionKey_lc", account.accessToken ?: "")
            this.put("appid", Configuration.appId)
            this.put("did", account.did ?: "")
            this.put("wid", wechatAppId ?: "")
            // Set to "Y" only when the WeChat app id and payment key are both non-blank and the
            // WeChat app is installed on the device.
            this.put("isWcht", if (!wechatAppId.isBlank() && !LebiOnWXPay.wechatPaymentKey.isBlank() && LebiOnWXPay.isWechatAppInstalled(HiveActivity.getRecentActivity())) "Y" else "N")
            this.put("accType", "i")
            this.put("sessionkey", account.uidSession ?: "")
            this.put("enable_cookie", "no")
        }

        // Joins the map as key=value pairs separated by "&", with no trailing separator. Example:
        // {a=1, b=2} gives "a=1&b=2". HashMap iteration order is not fixed, so the order of
        // parameters can vary.
        val str = StringBuilder()
        val iter = map.iterator()
        while (iter.hasNext()) {
            val entry = iter.next()
            str.append(entry.key).append("=").append(entry.value)
            if (iter.hasNext()) {
                str.append("&")
            }
        }
        val body = str.toString()

        val uiIntent = Intent().apply {
            // Unlike the error dialogs, this launch passes no orientation extra.
            putExtra("hive_ui_clear_background", true)
        }

        HiveUiActivity.launch(HiveActivity.getRecentActivity(), uiIntent, object : OnActivityLifecycle() {
            lateinit var dialog: IAPWebViewDialog
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                // The page's charge URL comes from the helper, and the form body built above is
                // sent with it.
                dialog = IAPWebViewDialog(
                    activity,
                    IAPWebViewDialog.ACTION_TYPE.ACTION_LEBISTORE,
                    mHelper.getChargeUrl(),
                    body
                ) { _ ->
                    getBalanceInfo(listener)
                }
                dialog.show()
            }

            override fun onDestroy(activity: Activity) {
                if (!isCalledFinish) {
                    dialog.dismiss()
                }
                super.onDestroy(activity)
            }
        })
    }

    override fun showMarketSelection(listener: IAPV4MarketInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore showPayment")
        LoggerImpl.w("[HiveIAP] LebiStore showPayment not supported mIWXAPI")
        // Always answers NOT_SUPPORTED synchronously with a null market list.
        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4MarketNotSupportedAPI, "[HiveIAP] LebiStore showPayment not supported mIWXAPI"), null)
    }

    /**
     * Looks up the stored record by market id and pid. A readable record with a known product
     * gives a receipt. A broken one gives IAPV4LebiFinishFail, and no record at all gives the same
     * code with a not-owned message.
     */
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.v("[HiveIAP] LebiStore transactionFinish : $marketPid")

        val transaction = IAPV4Impl.TransactionInfo.get(IAPV4Type.HIVE_LEBI.value, marketPid)
        val result: ResultAPI
        var receiptLebi: IAPV4ReceiptLebi? = null
        if (transaction != null) {
            var response: LebiStorePurchaseInfo? = null
            try {
                response = LebiStorePurchaseInfo(transaction.receipt)
            } catch (ex: Exception) {
                LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data: $ex")
                response = null
            }

            val product = getProductInfo(transaction.marketPid)
            if (product == null || response == null) {
                LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data")
                // 실패 응답
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4LebiFinishFail, "[HiveIAP] LebiStore invalid response data")
            } else {
                LoggerImpl.dL("[HiveIAP] LebiStore transaction consume : $transaction")
                LoggerImpl.dR("[HiveIAP] LebiStore transaction consume : ${transaction.marketPid}")
                result = ResultAPI()
                receiptLebi = IAPV4ReceiptLebi(product, transaction.additionalInfo ?: "", response)
            }
            // remove purchase information
            IAPV4Impl.TransactionInfo.remove(transaction)
        } else {
            val desc = "[HiveIAP] LebiStore transactionFinish consume - not owned purchase item : $marketPid"
            LoggerImpl.w(desc)
            result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4LebiFinishFail,
                "[HiveIAP] LebiStore transactionFinish - not owned purchase item : $marketPid")
        }
        // Both flags are cleared whatever the outcome, which also ends any restore still pending.
        isPurchasing = false
        isRestoring = false
        IAPV4Impl.onTransactionFinish(result, marketPid, receiptLebi, listener)
    }

    /**
     * Applies the single-pid finish logic to each pid in order. results and receiptList grow
     * together, so index i of each matches marketPidList[i], with a null receipt for every
     * failure. An empty list reports empty lists and still clears the flags.
     */
    override fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) {
        LoggerImpl.v("[HiveIAP] LebiStore transactionMultiFinish")
        val results: ArrayList<ResultAPI> = arrayListOf()
        val receiptList: ArrayList<IAPV4Receipt?> = arrayListOf()

        marketPidList.forEach {
            LoggerImpl.v("[HiveIAP] LebiStore transactionMultiFinish : $it")
            val transaction = IAPV4Impl.TransactionInfo.get(IAPV4Type.HIVE_LEBI.value, it)
            val result: ResultAPI
            var receiptLebi: IAPV4ReceiptLebi? = null
            if (transaction != null) {
                var response: LebiStorePurchaseInfo? = null
                try {
                    response = LebiStorePurchaseInfo(transaction.receipt)
                } catch (ex: Exception) {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data: $ex")
                    response = null
                }

                val product = getProductInfo(transaction.marketPid)
                if (product == null || response == null) {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data")
                    // 실패 응답
                    result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4LebiFinishFail, "[HiveIAP] LebiStore invalid response data")
                } else {
                    LoggerImpl.dL("[HiveIAP] LebiStore transaction consume : $transaction")
                    LoggerImpl.dR("[HiveIAP] LebiStore transaction consume : ")
                    result = ResultAPI()
                    receiptLebi = IAPV4ReceiptLebi(product, transaction.additionalInfo ?: "", response)
                }
                // remove purchase information
                IAPV4Impl.TransactionInfo.remove(transaction)
            } else {
                val desc = "[HiveIAP] LebiStore transactionFinish consume - not owned purchase item : $it"
                LoggerImpl.w(desc)
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4LebiFinishFail,
                    "[HiveIAP] LebiStore transactionFinish - not owned purchase item : $it")
            }

            // Exactly one entry is appended to each list per pid, keeping the two lists aligned.
            results.add(result)
            receiptList.add(receiptLebi)
        }

        isPurchasing = false
        isRestoring = false

        IAPV4Impl.onTransactionMultiFinish(results, marketPidList, receiptList, listener)
    }

    /**
     * Rewrites the result in place, mapping eleven IAPLebi codes to their IAPV4Lebi counterparts.
     * Every caller runs it before posting to a listener, so listeners only see the IAPV4 codes.
     * Any other code, along with its message, is left untouched.
     */
    private fun lebiIAPV4ErrorCodeConvert(result: ResultAPI) {
        when (result.code) {
            ResultAPI.Code.IAPLebiInitializeNetworkError -> {
                result.code = ResultAPI.Code.IAPV4LebiInitializeNetworkError
            }
            ResultAPI.Code.IAPLebiInitializeJsonException -> {
                result.code = ResultAPI.Code.IAPV4LebiInitializeJsonException
            }
            ResultAPI.Code.IAPLebiPurchaseNetworkError -> {
                result.code = ResultAPI.Code.IAPV4LebiPurchaseNetworkError
            }
            ResultAPI.Code.IAPLebiPurchaseJsonException -> {
                result.code = ResultAPI.Code.IAPV4LebiPurchaseJsonException
            }
            ResultAPI.Code.IAPLebiVerifyOrderNetworkError -> {
                result.code = ResultAPI.Code.IAPV4LebiVerifyOrderNetworkError
            }
            ResultAPI.Code.IAPLebiVerifyOrderJsonException -> {
                result.code = ResultAPI.Code.IAPV4LebiVerifyOrderJsonException
            }
            ResultAPI.Code.IAPLebiBalanceNetworkError -> {
                result.code = ResultAPI.Code.IAPV4LebiBalanceNetworkError
            }
            ResultAPI.Code.IAPLebiBalanceParamJsonException -> {
                result.code = ResultAPI.Code.IAPV4LebiBalanceParamJsonException
            }
            ResultAPI.Code.IAPLebiPostException -> {
                result.code = ResultAPI.Code.IAPV4LebiPostException
            }
            ResultAPI.Code.IAPLebiInternalRequestException -> {
                result.code = ResultAPI.Code.IAPV4LebiInternalRequestException
            }
            ResultAPI.Code.IAPLebiRestoreNetworkError -> {
                result.code = ResultAPI.Code.IAPV4LebiRestoreNetworkError
            }
            else -> return
        }
        // Only mapped codes reach this line. The message becomes the resource string keyed by the
        // new code, or the code's name when no such string exists.
        result.message = Resource.getString(result.code.key) ?: result.code.name
    }
}
