/*
 * Draws three stroked circles a third of a loop apart in phase, each growing to half the width as
 * it fades. The base draw resets only the alpha, so the style is set back to FILL afterwards.
 */
package spinnerstyles;

import android.graphics.Canvas;
import android.graphics.Rect;

import spinneranim.SpinnerAnimation;

/** Three rings that grow and fade one after another. */
public class MultiplePulseRingAnimation extends SpinnerAnimation {
    @Override
    protected void drawFrame(Canvas canvas, Rect b, float f) {
        int a = paint.getAlpha();
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        // Width 200 gives a 10 pixel stroke.
        paint.setStrokeWidth(b.width() / 20f);
        for (int i = 0; i < 3; i++) {
            float t = (f + i / 3f) % 1f;
            paint.setAlpha((int) (a * (1f - t)));
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), b.width() / 2f * t, paint);
        }
        paint.setStyle(android.graphics.Paint.Style.FILL);
        paint.setAlpha(a);
    }
}
