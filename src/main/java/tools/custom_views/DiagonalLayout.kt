package tools.custom_views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A layout whose background colour fills it up to a diagonal edge: the full height at the start,
 * half of it at the end (the coloured band of the A4 invoice's third theme).
 */
class DiagonalLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    init {
        setWillNotDraw(false)
    }

    override fun setBackgroundColor(color: Int) {
        paint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        path.reset()
        path.moveTo(0f, 0f)
        path.lineTo(width.toFloat(), 0f)
        path.lineTo(width.toFloat(), height / 2f)
        path.lineTo(0f, height.toFloat())
        path.close()
        canvas.drawPath(path, paint)
        super.onDraw(canvas)
    }
}
