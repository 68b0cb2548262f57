/*
 * Function0 that, when invoked, hands the stored result to the stored listener with a null market
 * list and then finishes the stored activity.
 */
package unnamed;

import android.app.Activity;

import b.t.c.k_2;

import com.galvivo.IAP;
import com.galvivo.ResultAPI;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Reports the result to the listener and closes the activity.
 */
public final class DialogDismissCallback extends k_2 implements Function0<Unit>
{
    public final IAP.IAPMarketInfoListener listener;
    public final ResultAPI result;
    public final Activity activity;

    @Override
    public Unit invoke() {
        // The listener is told about the result before the activity is finished.
        listener.onIAPMarketInfo(result, null);
        activity.finish();
        return Unit.a;
    }

    public DialogDismissCallback(final IAP.IAPMarketInfoListener listener, final ResultAPI result, final Activity activity) {
        super(0);
        this.listener = listener;
        this.result = result;
        this.activity = activity;
    }
}
