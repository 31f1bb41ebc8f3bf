package tools.custom_views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import app.adin.supermarket.R

/**
 * An icon text view that can show a small badge in its top corner: a red dot holding a short
 * value (an unread count), or a plain dot for " ". An empty value hides the badge.
 */
class DotTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {
    private var valueToShow = ""
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.red) }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
    }

    fun setValueToShow(value: String) {
        valueToShow = value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (valueToShow.isEmpty()) return
        val radius = width / 6f
        val cx = width - radius
        val cy = radius
        canvas.drawCircle(cx, cy, radius, dotPaint)
        valuePaint.textSize = radius * 1.4f
        canvas.drawText(valueToShow, cx, cy - (valuePaint.descent() + valuePaint.ascent()) / 2, valuePaint)
    }
}
