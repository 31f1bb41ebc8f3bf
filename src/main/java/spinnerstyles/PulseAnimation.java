/*
 * Draws one centred circle whose radius grows with the loop fraction while its alpha drops to 0;
 * at f = 0.25 the radius is width/8 at three quarters alpha.
 */
package spinnerstyles;

import android.graphics.Canvas;
import android.graphics.Rect;

import spinneranim.SpinnerAnimation;

/** A circle that grows from nothing and fades out. */
public class PulseAnimation extends SpinnerAnimation {
    @Override
    protected void drawFrame(Canvas canvas, Rect b, float f) {
        int a = paint.getAlpha();
        paint.setAlpha((int) (a * (1f - f)));
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), b.width() / 2f * f, paint);
        paint.setAlpha(a);
    }
}
