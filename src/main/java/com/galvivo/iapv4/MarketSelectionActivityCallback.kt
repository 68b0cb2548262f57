/*
 * Activity lifecycle hook for the market selection web dialog: onCreate builds an IAPWebViewDialog
 * in payment mode from the selection URL and body, and routes its result to
 * MarketSelectionResultCallback. onDestroy dismisses the dialog unless isCalledFinish is set,
 * before the superclass teardown.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.ui.OnActivityLifecycle

internal class MarketSelectionActivityCallback(private val selectUrl:String,
                                               private val body:String,
                                               private val handler:Handler,
                                               private val listener:IAPV4MarketInfoListener) : OnActivityLifecycle() {

    lateinit var dialog:IAPWebViewDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        dialog = IAPWebViewDialog(activity, IAPWebViewDialog.ACTION_TYPE.ACTION_PAYMENT, selectUrl, body, MarketSelectionResultCallback(handler, listener))
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish)
            dialog.dismiss()

        super.onDestroy(activity)
    }
}
