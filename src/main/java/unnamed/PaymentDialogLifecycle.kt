/*
 * Opens the payment web dialog when its hosting UI activity is created and dismisses it when that
 * activity is destroyed, unless finish was already called. The URL the dialog returns is handled
 * by PaymentSchemeCallback.
 */
package unnamed

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import com.galvivo.IAP
import com.galvivo.iapv4.IAPWebViewDialog
import com.galvivo.ui.OnActivityLifecycle

internal class PaymentDialogLifecycle(val paymentUrl: String?, val query:String, val handler: Handler, val listener: IAP.IAPMarketInfoListener) : OnActivityLifecycle() {

    lateinit var dialog: IAPWebViewDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // A null URL is passed on as an empty string.
        dialog = IAPWebViewDialog(activity, IAPWebViewDialog.ACTION_TYPE.ACTION_PAYMENT, paymentUrl ?: "", query, PaymentSchemeCallback(handler, listener))
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!this@PaymentDialogLifecycle.isCalledFinish) dialog.dismiss()
        super.onDestroy(activity)
    }
}
