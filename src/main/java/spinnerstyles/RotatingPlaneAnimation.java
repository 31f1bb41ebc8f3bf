/*
 * Rotates the canvas one full turn per loop about the centre and draws there a square whose side
 * is two thirds of the width. Save and restore keep the rotation to this frame.
 */
package spinnerstyles;

import android.graphics.Canvas;
import android.graphics.Rect;

import spinneranim.SpinnerAnimation;

/** A square that keeps turning. */
public class RotatingPlaneAnimation extends SpinnerAnimation {
    @Override
    protected void drawFrame(Canvas canvas, Rect b, float f) {
        canvas.save();
        canvas.rotate(f * 360f, b.exactCenterX(), b.exactCenterY());
        float h = b.width() / 3f;
        canvas.drawRect(b.exactCenterX() - h, b.exactCenterY() - h, b.exactCenterX() + h, b.exactCenterY() + h, paint);
        canvas.restore();
    }
}
