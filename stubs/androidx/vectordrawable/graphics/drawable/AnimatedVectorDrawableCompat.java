// Stand-in for androidx.vectordrawable's AnimatedVectorDrawableCompat: wraps the drawable the
// resource names (placeholder art here) and reports running between start() and stop().
package androidx.vectordrawable.graphics.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

public class AnimatedVectorDrawableCompat extends Drawable implements Animatable {
    private final Drawable drawable;
    private boolean running;

    private AnimatedVectorDrawableCompat(Drawable drawable) {
        this.drawable = drawable;
    }

    public static AnimatedVectorDrawableCompat create(Context context, int resId) {
        try {
            Drawable d = context.getDrawable(resId);
            return d == null ? null : new AnimatedVectorDrawableCompat(d);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        drawable.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
