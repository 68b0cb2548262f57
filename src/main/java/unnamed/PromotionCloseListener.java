/*
 * Button listener for a PromotionView that closes the wrapped PromotionDialog, passing an empty
 * string, when the close button is reported.
 */
package unnamed;

import com.galvivo.ui.promotion.PromotionView;

import kotlin.jvm.internal.Intrinsics;

public final class PromotionCloseListener implements PromotionView.ButtonClickedListener {
    public final PromotionDialog dialog;

    @Override
    public void onClose() {
        this.dialog.close("");
    }
    
    @Override
    public void onForce(final String s, final int i1) {
        // onForce does nothing beyond the null check on type.
        Intrinsics.checkNotNullParameter((Object)s, "type");
    }
    
    public PromotionCloseListener(PromotionDialog dialog) {
        this.dialog = dialog;
    }
}
