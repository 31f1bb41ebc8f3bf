/*
 * Rotates the canvas one full turn per loop and draws two dots on the vertical axis, each sized by
 * pulse, with the lower dot half a loop behind the upper one.
 */
package spinnerstyles;

import android.graphics.Canvas;
import android.graphics.Rect;

import spinneranim.SpinnerAnimation;

/** Two dots that chase each other round a turning circle. */
public class ChasingDotsAnimation extends SpinnerAnimation {
    @Override
    protected void drawFrame(Canvas canvas, Rect b, float f) {
        canvas.save();
        canvas.rotate(f * 360f, b.exactCenterX(), b.exactCenterY());
        float r = b.width() / 5f;
        canvas.drawCircle(b.exactCenterX(), b.top + r, r * pulse(f, 0f), paint);
        // At f = 0 the upper dot has size 0, while this dot has t = 0.5 and so size 0.75 r.
        canvas.drawCircle(b.exactCenterX(), b.bottom - r, r * pulse(f, 0.5f), paint);
        canvas.restore();
    }
}
