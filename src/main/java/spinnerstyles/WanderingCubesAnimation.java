/*
 * Moves two squares, each a quarter of the width, round the edge of the bounds half a loop apart.
 * The whole part of t (0..4) picks the side (top, right, bottom, left) and p gives the progress
 * along it.
 */
package spinnerstyles;

import android.graphics.Canvas;
import android.graphics.Rect;

import spinneranim.SpinnerAnimation;

/** Two small squares that walk around the corners. */
public class WanderingCubesAnimation extends SpinnerAnimation {
    @Override
    protected void drawFrame(Canvas canvas, Rect b, float f) {
        float s = b.width() / 4f;
        for (int i = 0; i < 2; i++) {
            float t = (f + i * 0.5f) % 1f * 4f;
            int side = (int) t;
            float p = t - side;
            float x = side == 0 ? p : side == 1 ? 1f : side == 2 ? 1f - p : 0f;
            float y = side == 0 ? 0f : side == 1 ? p : side == 2 ? 1f : 1f - p;
            // x and y run 0..1 over the free space; at f = 0.3 the first square is on the right
            // side with p = 0.2, moving down.
            float left = b.left + x * (b.width() - s), top = b.top + y * (b.height() - s);
            canvas.drawRect(left, top, left + s, top + s, paint);
        }
    }
}
