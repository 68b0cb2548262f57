package unnamed;

import com.galvivo.ui.promotion.PromotionView;

import b.t.c.i;

public final class PromotionCloseListener implements PromotionView.ButtonClickedListener {
    public final PromotionDialog dialog;

    @Override
    public void onClose() {
        // Closing the view closes the dialog with an empty string.
        this.dialog.close("");
    }
    
    @Override
    public void onForce(final String s, final int i1) {
        // onForce does nothing beyond the i.e call on type.
        i.e((Object)s, "type");
    }
    
    public PromotionCloseListener(PromotionDialog dialog) {
        this.dialog = dialog;
    }
}
