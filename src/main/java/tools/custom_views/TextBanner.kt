/*
 * Builds a horizontal divider line with an optional one-line caption centered on it. A
 * RelativeLayout centers both the line and the caption. The caption is added after the line and
 * given a solid background, so it covers the middle of the line. That background is taken from
 * `wrapLayout`'s color when it has one, so the caption blends into its container.
 */
package tools.custom_views

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.text.InputFilter
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.adin.supermarket.R
import tools.AppUtils

class TextBanner(
    val mContext: Activity,
    val wrapLayout: ViewGroup? = null,
    var mString: String = "",
    bgColor :Int = 0,
    height:Int = 2,
    textColorArg:Int = 0,
    withMargins:Boolean = true,
) : ButtonBar(mContext, null) {


    var textView :TextView
    /**
     * 0 means no color was passed; the same color tints both the line and the caption.
     */
    val text_color = if(textColorArg!=0) textColorArg else  ContextCompat.getColor(mContext,R.color.textDark)
    init
    {
        // `bg_color` is inherited from ButtonBar and may be replaced below by the container's
        // color.
        bg_color = if (bgColor == 0) ContextCompat.getColor(mContext, R.color.bgLight) else bgColor

        val rl = RelativeLayout(this.context)
        this.addView(rl)
        val line = TextView(this.context)
        // The line uses the resolved text color.
        line.setBackgroundColor(text_color)
        rl.addView(line)
        // `height` is in pixels, so the default draws a 2 px line.
        line.layoutParams.height = height
        line.layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
        textView = TextView(this.context)
        rl.addView(textView)
        val p = AppUtils.getDimensionDp(R.dimen._9sdp).toInt()
        // Side margin for the line; the line is inset only when `withMargins` is true.
        val pp = AppUtils.getDimensionPx(R.dimen._20sdp).toInt()
        if (mString.length > 0) {
            textView.setPadding(p, p, p, p)
        }

        if(withMargins) {
            (line.layoutParams as RelativeLayout.LayoutParams).setMargins(pp,0,pp,0)
        }
        // `setTextSize` reads `p` as sp, so the same dimension value sets both the padding and the
        // text size.
        textView.setTextSize(p * 1f)
        textView.setTextColor(text_color)
        textView.text = mString
        (textView.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE)
        (line.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE)
        // From here on, every `setText` is cut to 50 characters. This covers the HTML text set
        // below, but not the plain text set above.
        textView.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(50))
        textView.maxLines = 1
        if (mString.length == 0) {
            textView.visibility = View.GONE
        }
        if (wrapLayout != null) {

            // A plain color background on the container replaces the `bgColor` argument.
            if (wrapLayout.background is ColorDrawable) {
                bg_color = (wrapLayout.background as ColorDrawable).color
            }
            wrapLayout.addView(this)
        }
        // The caption's background hides the part of the line behind the text.
        textView.setBackgroundColor(bg_color)
        setBackgroundColor(bg_color)
        if (mString.length > 0) {
            textView.text = Html.fromHtml(mString)
        }
        // Guarded because `rl` was added without explicit layout params.
        if(rl.layoutParams!=null) {
            rl.layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
        }
    }

}
