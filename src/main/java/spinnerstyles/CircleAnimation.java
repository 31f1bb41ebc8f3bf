/*
 * Draws twelve dots spaced 30 degrees apart by rotating the canvas about the centre before each
 * draw. Dot i pulses i/12 of a loop late, so the growth travels round the circle.
 */
package spinnerstyles;

import android.graphics.Canvas;
import android.graphics.Rect;

import spinneranim.SpinnerAnimation;

/** Twelve dots round a circle that grow one after another. */
public class CircleAnimation extends SpinnerAnimation {
    @Override
    protected void drawFrame(Canvas canvas, Rect b, float f) {
        float r = b.width() / 12f;
        for (int i = 0; i < 12; i++) {
            canvas.save();
            canvas.rotate(i * 30f, b.exactCenterX(), b.exactCenterY());
            canvas.drawCircle(b.exactCenterX(), b.top + r, r * pulse(f, i / 12f), paint);
            canvas.restore();
        }
    }
}
