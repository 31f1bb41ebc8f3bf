/*
 * Draws one stroked circle that grows to half the width and fades to 0 over the loop, then sets
 * the paint back to FILL and its old alpha.
 */
package spinnerstyles;

import android.graphics.Canvas;
import android.graphics.Rect;

import spinneranim.SpinnerAnimation;

/** A ring that grows and fades out. */
public class PulseRingAnimation extends SpinnerAnimation {
    @Override
    protected void drawFrame(Canvas canvas, Rect b, float f) {
        int a = paint.getAlpha();
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        // Width 200 gives a 10 pixel stroke.
        paint.setStrokeWidth(b.width() / 20f);
        paint.setAlpha((int) (a * (1f - f)));
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), b.width() / 2f * f, paint);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        paint.setAlpha(a);
    }
}
