/*
 * Draws five bars, each a fifth of the width less a 10% gap on each side. Each bar's half height
 * runs from 40% to 100% of half the bounds as its pulse rises, 0.1 loop after the bar before.
 */
package spinnerstyles;

import android.graphics.Canvas;
import android.graphics.Rect;

import spinneranim.SpinnerAnimation;

/** Five bars that stretch one after another. */
public class WaveAnimation extends SpinnerAnimation {
    @Override
    protected void drawFrame(Canvas canvas, Rect b, float f) {
        float w = b.width() / 5f;
        for (int i = 0; i < 5; i++) {
            float h = b.height() / 2f * (0.4f + 0.6f * pulse(f, i * 0.1f));
            canvas.drawRect(b.left + i * w + w * 0.1f, b.exactCenterY() - h, b.left + (i + 1) * w - w * 0.1f, b.exactCenterY() + h, paint);
        }
    }
}
