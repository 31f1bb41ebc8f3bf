package tools.custom_views

import android.view.View

object LayoutUtils {
    /** Measures and lays the view out again at its width now, so its height is current at once. */
    fun forceLayout(view: View) {
        view.measure(
            View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        view.layout(view.left, view.top, view.right, view.top + view.measuredHeight)
    }
}
