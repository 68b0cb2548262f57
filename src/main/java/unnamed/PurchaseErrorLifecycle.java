/*
 * Activity lifecycle hook that shows a purchase error dialog when the activity is created. The
 * dialog's dismiss callback reports the stored result to the listener and then finishes the
 * activity.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.iapv4.lebi.LebiStorePurchaseErrorDialog;
import com.galvivo.ui.OnActivityLifecycle;

import b.t.c.i;

public final class PurchaseErrorLifecycle extends OnActivityLifecycle
{
    /**
     * Assigned only in onCreate, so onDestroy depends on onCreate having run first.
     */
    public LebiStorePurchaseErrorDialog dialog;
    public final IAP.IAPMarketInfoListener listener;
    public final ResultAPI result;

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        i.e((Object)activity, "activity");
        super.onCreate(activity, savedInstanceState);
        this.dialog = new LebiStorePurchaseErrorDialog(activity, new DialogDismissCallback(this.listener, this.result, activity));
        this.dialog.show();
    }
    
    @Override
    public void onDestroy(Activity activity) {
        i.e((Object)activity, "activity");
        // When isCalledFinish returns false, the dialog is dismissed before super.onDestroy so it
        // does not outlive its activity.
        if (!this.isCalledFinish()) {
            this.dialog.dismiss();
        }
        super.onDestroy(activity);
    }
    
	public PurchaseErrorLifecycle(final IAP.IAPMarketInfoListener listener, final ResultAPI result) {
        this.listener = listener;
        this.result = result;
    }
}
