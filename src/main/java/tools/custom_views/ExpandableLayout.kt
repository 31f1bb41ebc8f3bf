/*
 * A collapsible panel: a clickable header row (title, rotating arrow, optional second button) sits
 * above a body that is shown or hidden. The init block sets a default header height, reads styled
 * attributes, inflates the layout, sets the title, attaches to an optional wrapper and wires the
 * second button. Header clicks run a height animation on the body and a rotation on the arrow. The
 * last expanded state is saved in shared preferences under the context's class simple name plus
 * the header title. View mode forces the body open and ignores clicks.
 */
package tools.custom_views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.Transformation
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.ResourceIds

/**
 * A head_height of 0 is replaced by defHeaderHeight; viewWrapper, when given, receives this view
 * as its last child.
 */
class ExpandableLayout(
    var mContext: Context,
    viewWrapper: ViewGroup? = null,
    var mGravity: Int = Gravity.CENTER,
    var head_height: Float = 0f,
    mString: String = "",
    var loadLastState: Boolean = true,
    var viewMode: Boolean = false,
    attrs: AttributeSet? = null,
    var bgColor: Int = ContextCompat.getColor(mContext, R.color.bgLight),
    btn2String: String = "",
    onClick: (() -> Unit)? = null
) : LinearLayout(mContext, attrs) {
    lateinit var lytRoot: LinearLayout
    lateinit var lytHead: RelativeLayout
    lateinit var lytBody: LinearLayout
    var lytWraper: ViewGroup? = null
    var headerTitle: String? = null
    var headBgColor = 0
    var headTextColor = 0
    lateinit var txtHeadTitle: TextView
    lateinit var txtRottateIcon: TextView
    lateinit var btn2: TextView
    var arrow_size = 0f
    var defHeaderHeight = resources.getDimension(R.dimen._32sdp)
    var iconString: String = btn2String

    /**
     * Header clicks are ignored while this is true; animateCollapse sets it on every frame and
     * clears it on the final one.
     */
    var animating = false
    /**
     * Each value falls back to a resource default, or to the current field value for bgColor and
     * head_height, so constructor values survive when the attribute is absent; iconString is only
     * filled from attributes when still empty.
     */
    fun _readAttributes(attrs: AttributeSet?) {
        val typedArray = mContext.obtainStyledAttributes(attrs, ResourceIds.CustomExpandableLayout)
        headerTitle = typedArray.getString(7)
        if (iconString.isEmpty()) iconString = "" + typedArray.getString(5)
        headBgColor = typedArray.getColor(1, ContextCompat.getColor(mContext, R.color.colorPrimary))
        headTextColor = typedArray.getColor(3, ContextCompat.getColor(mContext, R.color.colorAttention))
        bgColor = typedArray.getColor(6, bgColor)
        head_height = typedArray.getDimension(2, head_height)
        arrow_size = typedArray.getDimension(0, resources.getDimension(R.dimen._11sdp))
        typedArray.recycle()
    }

    fun _inflateViews() {

        //inflate base view
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing this as the root attaches the inflated children directly to this LinearLayout,
        // so the lookups below search them.
        val baseView = inflater.inflate(R.layout.my_custom_expandable_layout, this) as ViewGroup
        lytRoot = baseView.findViewById(R.id.lytRoot)
        lytHead = baseView.findViewById(R.id.lytHead)
        lytBody = baseView.findViewById(R.id.lytAll)
        txtHeadTitle = baseView.findViewById(R.id.txtHeadTitle)
        txtRottateIcon = baseView.findViewById(R.id.txtRottateIcon)
        btn2 = baseView.findViewById(R.id.txtIcon)
        txtHeadTitle.setTextColor(headTextColor)
        txtRottateIcon.setTextColor(headTextColor)
        btn2.setTextColor(headTextColor)
        txtHeadTitle.text = headerTitle
        if (iconString != null) {
            if (iconString!!.isNotEmpty()) {
                btn2.text = iconString
                btn2.visibility = View.VISIBLE
            } else btn2.visibility = View.GONE
        } else btn2.visibility = View.GONE
        if (viewMode) {
            applyViewMode()
        }
        lytBody.setBackgroundColor(bgColor)
        lytBody.gravity = mGravity
        // setTextSize takes sp, so the pixel dimension is divided by scaledDensity, e.g. 33px at a
        // scaledDensity of 3 gives 11sp.
        txtRottateIcon.setTextSize(arrow_size / resources.displayMetrics.scaledDensity)
        // Only a positive height overrides the header height from the layout file.
        if (head_height > 0) lytHead.layoutParams.height = head_height.toInt()
        lytHead.setOnClickListener { v -> onHeadClick(v) }
        // The restore is posted, so it runs after init has finished and the key uses the title set
        // by setHeadTitle(mString).
        if (viewMode) expand() else if (loadLastState) lytHead.post { restoreExpandState() }
    }

    fun expand() {
        lytBody.visibility = View.VISIBLE
        txtRottateIcon.rotation = 0f
    }

    fun applyViewMode() {
        expand()
        viewMode = true
        txtRottateIcon.visibility = View.GONE
        txtHeadTitle.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
    }

    fun setHeadTitle(headerTitle: String) {
        this.headerTitle = headerTitle
        txtHeadTitle.text = headerTitle
    }

    fun collapse() {
        lytBody.visibility = View.GONE
        txtRottateIcon.rotation = 180f
    }

    fun animateCollapse(d: Long = 300) {
        // Taken from the last layout pass; it is the starting height the body shrinks from.
        val origHeight = lytBody.measuredHeight
        val animation: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                animating = true
                if (interpolatedTime == 1f) {
                    lytBody.visibility = View.GONE
                    animating = false
                    // Same key as restoreExpandState reads, so the collapsed state is restored
                    // next time.
                    G.getPrefs().edit().putBoolean(mContext.javaClass.simpleName+headerTitle,false).apply()
                } else {
                    // With origHeight 300 and interpolatedTime 0.25 the body is 300 - 75 = 225
                    // pixels tall.
                    lytBody.layoutParams.height = origHeight - (origHeight * interpolatedTime).toInt()
                    lytBody.requestLayout()
                }
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }
        animation.setDuration(d)
        lytBody.startAnimation(animation)
    }

    fun animateExpand(d: Long = 300) {
        animating = false
        // prepare the View for the animation
        val widthSpec = MeasureSpec.makeMeasureSpec(lytRoot.width, MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        lytBody.measure(widthSpec, heightSpec)

        val targetHeight = lytBody.measuredHeight
        // The body starts one pixel tall before becoming visible, so it grows from almost nothing
        // instead of appearing at full size first.
        lytBody.layoutParams.height = 1
        lytBody.visibility = View.VISIBLE
        val animation: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // E.g. targetHeight 400 at interpolatedTime 0.5 gives 200; the last frame switches
                // to WRAP_CONTENT so later content changes still resize the body.
                lytBody.layoutParams.height = if (interpolatedTime == 1f) LayoutParams.WRAP_CONTENT else (targetHeight * interpolatedTime).toInt()
                lytBody.requestLayout()
                lytBody.invalidate()
                if (interpolatedTime == 1f) {
                    G.getPrefs().edit().putBoolean(mContext.javaClass.simpleName+headerTitle,true).apply()
                    animating = false
                }
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        animation.setDuration(d)
        lytBody.startAnimation(animation)
    }

    private fun onHeadClick(v: View) {
        if (viewMode) return
        if (animating) return
        val fromRotate: Int
        val toRotate: Int
        // The current body visibility decides the direction: visible collapses with the arrow
        // turning 0 to 180, otherwise it expands turning 180 to 0.
        if (lytBody.visibility == View.VISIBLE) {
            fromRotate = 0
            toRotate = 180
            animateCollapse()
        } else {
            fromRotate = 180
            toRotate = 0
            animateExpand()
        }
        // The rotation property is reset and the animation's fillAfter holds the arrow at toRotate
        // after it ends.
        txtRottateIcon.rotation = 0f
        val shrinkAnim = RotateAnimation(
            fromRotate.toFloat(), toRotate.toFloat(),
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        shrinkAnim.duration = 300
        shrinkAnim.interpolator = OvershootInterpolator()
        shrinkAnim.fillAfter = true
        txtRottateIcon.startAnimation(shrinkAnim)
    }

    // The expanded state is stored per screen class and header title
    private fun restoreExpandState() {
        // Defaults to true, so a panel never toggled on this screen starts expanded.
        val state = G.getPrefs().getBoolean(mContext.javaClass.simpleName+headerTitle,true)
        if (state) expand()
        else collapse()
    }

    init {
        if (head_height == 0f) head_height = defHeaderHeight
        // Attributes must be read before inflation, because _inflateViews applies the colors,
        // sizes and texts they fill.
        _readAttributes(attrs)
        _inflateViews()
        // Replaces any title from attributes with mString, even when mString is empty.
        setHeadTitle(mString)
        viewWrapper?.addView(this, viewWrapper.childCount)
        // Visibility of the second button is decided here by the constructor argument, after
        // _inflateViews has already set it.
        if (btn2String.isEmpty())
            btn2.visibility=View.GONE
        else
            btn2.visibility=View.VISIBLE
        // The listener is attached only when onClick is given; clicking the second button then
        // calls it.
        onClick?.apply {
            btn2.setOnClickListener {
                invoke()
            }
        }
    }
}
