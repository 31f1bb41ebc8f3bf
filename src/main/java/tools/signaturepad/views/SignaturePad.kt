/*
 * Records each touch move as a Segment in view coordinates and draws it at once into an offscreen
 * bitmap, which onDraw copies to the screen. The segment list is the lasting record of the
 * drawing: a size change makes a new bitmap and replays every segment into it, and signatureSvg
 * writes the same list out as lines. Each segment's width comes from the finger's smoothed speed,
 * averaged with the previous segment's width.
 */
package tools.signaturepad.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import kotlin.math.hypot

/**
 * A pad to sign on with a finger. Strokes get thinner the faster the finger moves, between the
 * minimum and maximum width. The eraser mode paints with the pen colour (white) over the ink, in
 * the bitmap and in the SVG alike.
 */
class SignaturePad @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * color and erase are copied from the pen state when the segment is made, so later pen changes
     * leave drawn strokes alone.
     */
    private class Segment(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val width: Float, val color: Int, val erase: Boolean)

    private val segments = ArrayList<Segment>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private var bitmap: Bitmap? = null
    private var bitmapCanvas: Canvas? = null
    private var minWidth = 3f
    private var maxWidth = 7f
    /**
     * minWidth and maxWidth start as plain pixels; the setters convert their arguments from dp.
     */
    private var velocityFilterWeight = 0.9f
    private var penColor = Color.BLACK
    private var eraseMode = false
    private var lastX = 0f
    private var lastY = 0f
    private var lastTime = 0L
    private var lastVelocity = 0f
    /**
     * State of the previous touch event, reset on each ACTION_DOWN.
     */
    private var lastWidth = 0f

    fun setMinWidth(width: Float) {
        minWidth = dp(width)
    }

    fun setMaxWidth(width: Float) {
        maxWidth = dp(width)
    }

    /** How much the previous speed counts when smoothing the speed (0..1). */
    fun setVelocityFilterWeight(weight: Float) {
        velocityFilterWeight = weight
    }

    /** One width for every stroke, whatever the speed (the paint screen's pen and eraser). */
    fun setPenWidth(width: Number) {
        minWidth = dp(width.toFloat())
        maxWidth = minWidth
    }

    fun setPenColor(color: Int) {
        penColor = color
    }

    fun setEarseMode(erase: Boolean) {
        eraseMode = erase
    }

    fun clear() {
        segments.clear()
        // The bitmap is kept and cleared to transparent rather than made again.
        bitmap?.eraseColor(Color.TRANSPARENT)
        invalidate()
    }

    /**
     * Eraser segments alone do not count as a drawing.
     */
    val isEmpty: Boolean
        get() = segments.none { !it.erase }

    /** The drawing as an SVG document, one line per segment, eraser segments over the ink before them. */
    val signatureSvg: String
        get() {
            val sb = StringBuilder()
            sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\" width=\"").append(width)
                .append("\" height=\"").append(height).append("\" viewBox=\"0 0 ").append(width).append(' ')
                .append(height).append("\">")
            for (s in segments) {
                // Alpha is masked off, so an opaque black pen is written as #000000.
                sb.append("<line x1=\"").append(s.x1).append("\" y1=\"").append(s.y1).append("\" x2=\"").append(s.x2)
                    .append("\" y2=\"").append(s.y2).append("\" stroke=\"").append(String.format("#%06X", 0xFFFFFF and s.color))
                    .append("\" stroke-width=\"").append(s.width).append("\" stroke-linecap=\"round\"/>")
            }
            sb.append("</svg>")
            return sb.toString()
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero size makes no bitmap; the segments stay in the list until a real size arrives and
        // replays them.
        if (w <= 0 || h <= 0) return
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmapCanvas = Canvas(bitmap!!)
        for (s in segments) drawSegment(s)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                lastX = x
                lastY = y
                lastTime = event.eventTime
                lastVelocity = 0f
                // The first segment of a stroke averages from the middle width, e.g. 5 for widths
                // 3 and 7.
                lastWidth = (minWidth + maxWidth) / 2
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // At least 1 ms, so two events with the same time do not divide by zero.
                val dt = (event.eventTime - lastTime).coerceAtLeast(1)
                // Speed in pixels per millisecond; a weight near 1 lets the new speed count most.
                val velocity = velocityFilterWeight * (hypot(x - lastX, y - lastY) / dt) + (1 - velocityFilterWeight) * lastVelocity
                // E.g. maxWidth 7 and minWidth 3: speed 0 gives 7, speed 1 gives 3.5, speed 2
                // gives 2.33, which is raised to 3.
                val newWidth = (maxWidth / (velocity + 1)).coerceIn(minWidth, maxWidth)
                // The width is the mean of the last and new widths, so thickness changes gradually
                // along a stroke.
                val s = Segment(lastX, lastY, x, y, (lastWidth + newWidth) / 2, penColor, eraseMode)
                segments.add(s)
                drawSegment(s)
                lastX = x
                lastY = y
                lastTime = event.eventTime
                lastVelocity = velocity
                lastWidth = newWidth
                invalidate()
            }
            else -> return false
        }
        return true
    }

    private fun drawSegment(s: Segment) {
        // Before the first size change there is no bitmap; the segment is still kept in the list
        // and drawn on the replay.
        val canvas = bitmapCanvas ?: return
        paint.color = s.color
        paint.strokeWidth = s.width
        canvas.drawLine(s.x1, s.y1, s.x2, s.y2, paint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        bitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }

    private fun dp(value: Float): Float = value * resources.displayMetrics.density
}
