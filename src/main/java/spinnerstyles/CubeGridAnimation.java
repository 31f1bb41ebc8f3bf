package spinnerstyles;

import android.graphics.Canvas;
import android.graphics.Rect;

import spinneranim.SpinnerAnimation;

/** A three by three grid of squares that shrink in a diagonal wave. */
public class CubeGridAnimation extends SpinnerAnimation {
    @Override
    protected void drawFrame(Canvas canvas, Rect b, float f) {
        float s = b.width() / 3f;
        for (int i = 0; i < 9; i++) {
            int c = i % 3, r = i / 3;
            float half = s / 2f * (1f - pulse(f, (c + 2 - r) * 0.1f));
            float cx = b.left + c * s + s / 2f, cy = b.top + r * s + s / 2f;
            canvas.drawRect(cx - half, cy - half, cx + half, cy + half, paint);
        }
    }
}
