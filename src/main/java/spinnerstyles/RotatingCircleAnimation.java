/*
 * Scales the canvas horizontally by cos(2πf) about the centre, so the circle narrows to a line at
 * f = 0.25, appears mirrored at 0.5 and is whole again at 1.
 */
package spinnerstyles;

import android.graphics.Canvas;
import android.graphics.Rect;

import spinneranim.SpinnerAnimation;

/** A circle that flips over and over. */
public class RotatingCircleAnimation extends SpinnerAnimation {
    @Override
    protected void drawFrame(Canvas canvas, Rect b, float f) {
        canvas.save();
        canvas.scale((float) Math.cos(f * 2 * Math.PI), 1f, b.exactCenterX(), b.exactCenterY());
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), b.width() / 2f, paint);
        canvas.restore();
    }
}
