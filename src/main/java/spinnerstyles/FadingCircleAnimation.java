/*
 * Draws twelve fixed-size dots spaced 30 degrees apart round the centre. Instead of each dot's
 * size, its alpha varies, scaled by pulse delayed i/12 of a loop.
 */
package spinnerstyles;

import android.graphics.Canvas;
import android.graphics.Rect;

import spinneranim.SpinnerAnimation;

/** Twelve dots round a circle that fade one after another. */
public class FadingCircleAnimation extends SpinnerAnimation {
    @Override
    protected void drawFrame(Canvas canvas, Rect b, float f) {
        float r = b.width() / 12f;
        int a = paint.getAlpha();
        for (int i = 0; i < 12; i++) {
            // With alpha 255 and a pulse of 0.5, a dot is drawn at alpha 127, since the cast
            // truncates 127.5.
            paint.setAlpha((int) (a * pulse(f, i / 12f)));
            canvas.save();
            canvas.rotate(i * 30f, b.exactCenterX(), b.exactCenterY());
            canvas.drawCircle(b.exactCenterX(), b.top + r, r, paint);
            canvas.restore();
        }
        paint.setAlpha(a);
    }
}
