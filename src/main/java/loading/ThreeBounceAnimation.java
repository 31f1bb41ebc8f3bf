package loading;

import android.graphics.Canvas;
import android.graphics.Rect;

import spinneranim.SpinnerAnimation;

/** Three dots in a row that grow and shrink one after another. */
public class ThreeBounceAnimation extends SpinnerAnimation {
    @Override
    protected long getDuration() {
        return 1400;
    }

    @Override
    protected void drawFrame(Canvas canvas, Rect b, float f) {
        float r = b.width() / 6f;
        for (int i = 0; i < 3; i++) {
            float scale = pulse(f, i * 0.16f);
            canvas.drawCircle(b.left + r + i * 2 * r, b.exactCenterY(), r * scale, paint);
        }
    }
}
