// Stand-in for androidx.recyclerview's LinearLayoutManager: holds the direction the RecyclerView
// stand-in lays its items out in, and starts smooth scrolls towards a position.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.PointF;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    private final int orientation;
    private final boolean reverseLayout;
    private RecyclerView.SmoothScroller lastScroller;

    public LinearLayoutManager(Context context) {
        this(context, RecyclerView.VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
        this.reverseLayout = reverseLayout;
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    @Override
    public void startSmoothScroll(RecyclerView.SmoothScroller smoothScroller) {
        lastScroller = smoothScroller;
    }

    public PointF computeScrollVectorForPosition(int targetPosition) {
        float direction = reverseLayout ? -1f : 1f;
        return orientation == RecyclerView.HORIZONTAL ? new PointF(direction, 0f) : new PointF(0f, direction);
    }
}
