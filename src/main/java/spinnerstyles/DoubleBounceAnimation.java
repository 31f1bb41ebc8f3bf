/*
 * Draws two centred circles, each up to half the width, at 60% of the current alpha; their pulses
 * are half a loop apart.
 */
package spinnerstyles;

import android.graphics.Canvas;
import android.graphics.Rect;

import spinneranim.SpinnerAnimation;

/** Two overlapping circles that grow and shrink in turn. */
public class DoubleBounceAnimation extends SpinnerAnimation {
    @Override
    protected void drawFrame(Canvas canvas, Rect b, float f) {
        float r = b.width() / 2f;
        int a = paint.getAlpha();
        // With alpha 255, 255 * 6 / 10 gives 153; the old alpha is put back after both circles are
        // drawn.
        paint.setAlpha(a * 6 / 10);
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r * pulse(f, 0f), paint);
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r * pulse(f, 0.5f), paint);
        paint.setAlpha(a);
    }
}
