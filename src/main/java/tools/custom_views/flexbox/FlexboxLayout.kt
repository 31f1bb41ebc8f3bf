/*
 * Measures the visible children with their margins and packs them left to right into lines,
 * starting a new line when wrapping is on and the next child would pass the inner width. onMeasure
 * keeps these lines in a list that onLayout reads, so layout depends on the measure pass before
 * it. Lines stack down from the top padding, each as tall as its tallest child. Within a line,
 * justifyContent and flexDirection choose where the free space goes and whether children are
 * placed in reverse, and alignItems 2 centres each child vertically.
 */
package tools.custom_views.flexbox

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

/**
 * Lays its children out in rows that wrap onto new lines when full (a small flexbox). The
 * property values follow the flexbox codes: flexDirection 0 row, 1 row reversed; flexWrap 0 no
 * wrap, 1 wrap; justifyContent 0 start, 1 end, 2 centre; alignItems 2 centre in the row, else top.
 * alignContent is kept for callers; lines are always packed at the top.
 */
class FlexboxLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewGroup(context, attrs) {

    /**
     * Each property setter asks for a new layout, so a change shows on the next measure and layout
     * pass.
     */
    var flexDirection = 0
        set(value) { field = value; requestLayout() }
    var flexWrap = 1
        set(value) { field = value; requestLayout() }
    var justifyContent = 0
        set(value) { field = value; requestLayout() }
    var alignItems = 0
        set(value) { field = value; requestLayout() }
    var alignContent = 0
        set(value) { field = value; requestLayout() }

    /** Each line: the indexes of its children, its width and height. */
    private class Line(val children: ArrayList<Int> = ArrayList(), var width: Int = 0, var height: Int = 0)

    /**
     * Filled by onMeasure and read by onLayout; it holds child indexes, which match the children
     * only while none is added or removed between the two passes.
     */
    private val lines = ArrayList<Line>()

    override fun generateDefaultLayoutParams() = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet?) = MarginLayoutParams(context, attrs)

    override fun generateLayoutParams(p: LayoutParams?) =
        if (p is MarginLayoutParams) MarginLayoutParams(p) else MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?) = p is MarginLayoutParams

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An UNSPECIFIED width gives no limit, so nothing wraps.
        val maxWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
        else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        lines.clear()
        var line = Line()
        var widest = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            // Children are measured against the full parent specs with no used space counted, so a
            // child may be as wide as the whole layout.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // The first child of a line always stays, even when wider than maxWidth. E.g. maxWidth
            // 100, line width 70, child 40: 110 > 100, so the child opens a new line.
            if (flexWrap != 0 && line.children.isNotEmpty() && line.width + w > maxWidth) {
                lines.add(line)
                line = Line()
            }
            line.children.add(i)
            line.width += w
            line.height = maxOf(line.height, h)
            widest = maxOf(widest, line.width)
        }
        if (line.children.isNotEmpty()) lines.add(line)
        // The lines have no gap between them, so the height is the sum of the line heights plus
        // padding.
        val height = lines.sumOf { it.height } + paddingTop + paddingBottom
        setMeasuredDimension(
            resolveSize(widest + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val inner = r - l - paddingLeft - paddingRight
        var top = paddingTop
        for (line in lines) {
            val free = inner - line.width
            // free is negative when a line is wider than the inner width. With free 30: start
            // gives 0, end 30, centre 15; a reversed direction swaps start and end.
            var x = paddingLeft + when (justifyContent) {
                1 -> if (flexDirection == 1) 0 else free
                2 -> free / 2
                else -> if (flexDirection == 1) free else 0
            }
            // A reversed row places the last child leftmost, so with start justification the row
            // ends against the right edge.
            val order = if (flexDirection == 1) line.children.reversed() else line.children
            for (i in order) {
                val child = getChildAt(i)
                val lp = child.layoutParams as MarginLayoutParams
                val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
                // Centring uses the height with margins; e.g. line height 50 and child box 30 put
                // the child 10 lower.
                val y = top + lp.topMargin + if (alignItems == 2) (line.height - h) / 2 else 0
                val left = x + lp.leftMargin
                child.layout(left, y, left + child.measuredWidth, y + child.measuredHeight)
                x += child.measuredWidth + lp.leftMargin + lp.rightMargin
            }
            top += line.height
        }
    }
}
