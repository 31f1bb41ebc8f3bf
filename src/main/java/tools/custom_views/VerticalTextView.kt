/*
 * Shows text turned a quarter turn counter-clockwise: measuring runs on swapped specs and swaps
 * the result, and drawing rotates the canvas to match.
 */
package tools.custom_views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView whose text is drawn rotated 90°, reading bottom to top (the row labels of ListMaker).
 */
class VerticalTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width and height specs are swapped, so the text is laid out as if horizontal across
        // the view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = currentTextColor
        paint.drawableState = drawableState
        canvas.save()
        // Moves the origin to the bottom-left, so the -90° turn makes the text run upward.
        canvas.translate(0f, height.toFloat())
        canvas.rotate(-90f)
        canvas.translate(compoundPaddingLeft.toFloat(), extendedPaddingTop.toFloat())
        layout?.draw(canvas)
        canvas.restore()
    }

    fun updateText(text: CharSequence) {
        this.text = text
        invalidate()
    }
}
