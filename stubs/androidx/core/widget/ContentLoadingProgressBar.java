// Stand-in for androidx.core's ContentLoadingProgressBar: a ProgressBar that show()/hide() make
// visible or gone.
package androidx.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class ContentLoadingProgressBar extends ProgressBar {
    public ContentLoadingProgressBar(Context context) {
        this(context, null);
    }

    public ContentLoadingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public void show() {
        post(() -> setVisibility(View.VISIBLE));
    }

    public void hide() {
        post(() -> setVisibility(View.GONE));
    }
}
