/*
 * Builds a horizontal bar whose buttons go into the inner layout lytBtn, leaving the creation of
 * every button view to ViewFactory. The bar keeps two colors that later calls read: borderColor
 * tints icon buttons when no tint is given, and bg_color together with borderColor feeds the
 * rounded drawable from defBg. Set lytBtn before calling any add method. The many add and set
 * methods all lead to one of two paths: createBtn for icon-only buttons, or addActionView for
 * titled buttons.
 */
package tools.custom_views

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import app.adin.supermarket.R

import tools.AppUtils

open class ButtonBar(
    open var context: Activity,
    open val attrs: AttributeSet?
) : LinearLayout(context, attrs) {
    var dataChange = false
    /**
     * Every add path reads this, so it must be assigned before the first add call; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var lytBtn: LinearLayout
    /**
     * Used as the default icon tint, and replaced whenever applyRoundedBackground runs.
     */
    var borderColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha)

    /**
     * Stays 0 until applyRoundedBackground or a subclass sets it. ViewFactory.createIconButton
     * reads it for MyEditText and StatusTextView bars to decide whether their buttons get white
     * text.
     */
    open var bg_color = 0

    open fun createBtn(
        icon: Int,
        tintColor: Int = 0,
        size: Int = R.dimen._30sdp,
        listener: OnClickListener? = null
    ): DotTextView {
        // A tint of 0 means "not given", so the icon takes the bar's borderColor instead.
        val color = if (tintColor == 0) borderColor else tintColor
        return ViewFactory.createIconView(context, lytBtn, icon, color, size, listener)
    }

    /**
     * The context passed here must be an Activity, because the primary constructor takes one.
     */
    constructor(context: Context?, attrs: AttributeSet?) : this(context as Activity, attrs)

    open fun addActionView(title: String, icon: Int, work: OnClickListener): View {
        // Passing this bar lets createIconButton check its background color and switch to white
        // text on dark bars.
        val v = ViewFactory.createIconButton(context, title, icon, this, work)
        lytBtn.addView(v)
        return v
    }

    /** Adds an icon button to the button strip. */
    fun addButton(icon: Int, listener: OnClickListener? = null): DotTextView = createBtn(icon, listener = listener)

    /** Adds a titled button to the button strip. */
    fun addButton(title: String, icon: Int, listener: OnClickListener): View = addActionView(title, icon, listener)

    fun addActionButton(title: String, icon: Int, listener: OnClickListener): View = addActionView(title, icon, listener)

    fun addActionButton(icon: Int, listener: OnClickListener? = null): DotTextView = addButton(icon, listener)

    fun setActionIcon(icon: Int, listener: OnClickListener? = null): DotTextView = addButton(icon, listener)

    companion object {
        fun addButton(bar: ButtonBar, icon: Int, listener: OnClickListener? = null): DotTextView = bar.addButton(icon, listener)
    }

    fun applyRoundedBackground(
        bgColor: Int,
        borderColor: Int,
        borderThickness: Int = 3,
        radius: Float = AppUtils.getDimensionPx(R.dimen.edt_corners_radios).toFloat()
    ): GradientDrawable {
        // Saves both colors so that defBg and later icon tints use them as well.
        this.borderColor = borderColor
        this.bg_color = bgColor
        return ViewFactory.createRoundedDrawable(bgColor, borderColor, borderThickness, radius)
    }

    /**
     * Builds a new drawable on each read and writes the same two colors back through
     * applyRoundedBackground.
     */
    open val defBg get() = applyRoundedBackground(bg_color, borderColor)
}
