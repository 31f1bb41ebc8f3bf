/*
 * Rotates the canvas 45 degrees and draws four squares of side s that together form a square 2s
 * wide about the centre. Each square fades in and out by pulse, a tenth of a loop after the one
 * before.
 */
package spinnerstyles;

import android.graphics.Canvas;
import android.graphics.Rect;

import spinneranim.SpinnerAnimation;

/** Four quarters of a turned square that appear and vanish in turn. */
public class FoldingCubeAnimation extends SpinnerAnimation {
    @Override
    protected void drawFrame(Canvas canvas, Rect b, float f) {
        // Width 100 gives s ≈ 35.2, so the turned square's diagonal, about 99.6, stays inside the
        // bounds.
        float s = b.width() / 2f / 1.42f;
        int a = paint.getAlpha();
        canvas.save();
        canvas.rotate(45f, b.exactCenterX(), b.exactCenterY());
        for (int i = 0; i < 4; i++) {
            paint.setAlpha((int) (a * pulse(f, i * 0.1f)));
            // i picks the quarter: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left.
            float left = b.exactCenterX() - s + (i == 1 || i == 2 ? s : 0), top = b.exactCenterY() - s + (i >= 2 ? s : 0);
            canvas.drawRect(left, top, left + s, top + s, paint);
        }
        canvas.restore();
        paint.setAlpha(a);
    }
}
