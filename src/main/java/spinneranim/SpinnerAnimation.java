package spinneranim;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * Base of the loading spinners: a Drawable that loops a fraction from 0 to 1 and redraws itself
 * on every frame. Subclasses draw one frame for a given fraction.
 */
public abstract class SpinnerAnimation extends Drawable implements Animatable {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    protected float fraction;
    private int alpha = 255;

    protected SpinnerAnimation() {
        paint.setColor(0xFFFFFFFF);
        animator.setDuration(getDuration());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            fraction = (float) a.getAnimatedValue();
            invalidateSelf();
        });
    }

    /** One loop's length in milliseconds. */
    protected long getDuration() {
        return 1200;
    }

    /** Draws the frame at fraction f (0..1) of the loop inside bounds. */
    protected abstract void drawFrame(Canvas canvas, Rect bounds, float f);

    /** The 0..1..0 scale of a pulse delayed by the given fraction of the loop. */
    protected static float pulse(float f, float delay) {
        float t = (f - delay + 1f) % 1f;
        return t < 0.4f ? t / 0.4f : t < 0.8f ? (0.8f - t) / 0.4f : 0f;
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty()) return;
        if (!animator.isStarted()) start();
        paint.setAlpha(alpha);
        drawFrame(canvas, b, fraction);
    }

    @Override
    public void start() {
        if (!animator.isStarted()) animator.start();
    }

    @Override
    public void stop() {
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
