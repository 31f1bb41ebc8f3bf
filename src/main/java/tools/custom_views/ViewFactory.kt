/*
 * Builds and styles views in code: icon and text buttons, check boxes, radio buttons, table rows,
 * tags, labels, striped lists, paired field rows and rounded drawables. Most builders take an
 * optional parent (wraper) and add the new view to it. Layout params set after that addView rely
 * on the parent having created params of its own type. Text sizes are handled two ways: some
 * builders divide a pixel dimension by screen density and pass the result to textSize as sp, while
 * createTextView and createLabelView set pixels directly. createPairRow puts two ButtonBar fields
 * side by side and then uses the private style extensions to match each field to the wrapper's
 * background color.
 */
package tools.custom_views

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Html
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.adin.supermarket.R

import com.rey.material.widget.CheckBox

import ir.zallemex.supermarket.G

import tools.AppUtils
import tools.CursorHelper.Companion.color

object ViewFactory {
    fun createIconView(
        context: Context,
        lytBtn: LinearLayout?,
        icon: Int,
        tintColor: Int = 0,
        size: Int = R.dimen._30sdp,
        listener1: View.OnClickListener? = null
    ): DotTextView {
        // Creates the icon glyph view that ButtonBar.createBtn adds to the strip; icon is a string
        // resource holding the glyph text.
        val txtIcon = DotTextView(context)
        txtIcon.id = R.id.txtIcon
        txtIcon.text = context.getString(icon)
        txtIcon.tag = "icon"
        if (tintColor != 0)
            txtIcon.setTextColor(tintColor)

        val fontIcon = G.fontIcon

        txtIcon.typeface = fontIcon
        txtIcon.setBackgroundResource(R.drawable.ripple)
        // getDimension gives pixels and the textSize setter expects sp. Dividing by density
        // converts between them: 30 px at density 2 becomes 15.
        txtIcon.textSize =
            context.resources.getDimension(R.dimen._15sdp) / context.resources.displayMetrics.density
        txtIcon.gravity = Gravity.CENTER
        // A null parent leaves the view unattached. Otherwise the parent is made visible, so a
        // strip hidden while empty appears with its first icon.
        if (lytBtn != null) {
            lytBtn.visibility = View.VISIBLE
            lytBtn.addView(txtIcon)
        }
        // size is a dimension resource, and its pixel value sets both sides, so the icon is
        // square.
        txtIcon.height = context.resources.getDimension(size).toInt()
        txtIcon.width = context.resources.getDimension(size).toInt()
        if (listener1 != null)
            txtIcon.setOnClickListener(listener1)
        return txtIcon
    }

    fun createCheckBox(
        activity: Activity,
        wraper: ViewGroup? = null,
        text: String?,
        fullWidth: Boolean = true,
        color: Int = 0,
        margins1: Int = 0
    ): CheckBox {
        var margins = margins1
        // A margin of 0 cannot be requested: 0 is replaced with the _10sdp pixel value divided by
        // density.
        if (margins1 == 0) {
            margins =
                (activity.resources.getDimension(R.dimen._10sdp) / activity.resources.displayMetrics.density).toInt()
        }
    
        val checkBox = CheckBox(activity)

        checkBox.typeface = G.fontIranL
        checkBox.applyStyle(R.style.checkBox)
        checkBox.text = Html.fromHtml(text)
        checkBox.setTextSize(AppUtils.getDimensionDp(R.dimen._10sdp))
        if (color != 0) {
            checkBox.setTextColor(color)
        }
        checkBox.layoutDirection = View.LAYOUT_DIRECTION_LTR
        checkBox.gravity = Gravity.START or Gravity.CENTER_VERTICAL

        // TableRow is checked first because it is itself a LinearLayout, and the next branch would
        // otherwise give the row's child LinearLayout params. Any other parent type, or null, gets
        // no layout params.
        if (wraper is TableRow) {
            // Here don't set any new layout params just add to the view
        } else if (wraper is LinearLayout) {
            val lp: LinearLayout.LayoutParams = if (fullWidth) {
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
            } else {
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )

            }
            // The bottom margin is left at 0, so stacked boxes are spaced only by their top
            // margins.
            lp.setMargins(margins, margins, margins, 0)
            checkBox.layoutParams = lp
        }
        wraper?.addView(checkBox)
        return checkBox
    }

    fun createRadioButton(
        activity: Activity,
        wraper: LinearLayout? = null,
        text: String?,
        fullWidth: Boolean = true,
    ): RadioButton {
        val margins =
            (activity.resources.getDimension(R.dimen._10sdp) / activity.resources.displayMetrics.density).toInt()

        val radioButton = RadioButton(activity)

        radioButton.typeface = G.fontIranL
        radioButton.text = text
        radioButton.typeface = G.fontIranL
        radioButton.setTextColor(activity.color(R.color.textBlack))
        // layoutDirection needs API 17 (JELLY_BEAN_MR1), so older devices keep the default
        // direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            radioButton.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        val lp: LinearLayout.LayoutParams = if (fullWidth) {
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        } else {
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )

        }
        radioButton.layoutParams = lp

        // The margins are set on the same lp object after it was assigned, before the button is
        // added.
        lp.setMargins(margins, margins, margins, 0)
        wraper?.addView(radioButton)

        return radioButton
    }

    fun createTableRow(
        activity: Activity,
        wraper: ViewGroup,
        title: String,
        desc: String
    ): TableRow {
        val textSize = AppUtils.getDimensionPx(R.dimen._10sdp)
        val row = TableRow(activity)
        // The description is added to the row first and the title second, so the row shows
        // description then title in its layout direction.
        val txt1 = createTextView(
            activity,
            row,
            desc,
            R.color.textBlack,
            textSize.toFloat()
        )
        val txt2 =
            createTextView(activity, row, title, R.color.textBlack, textSize.toFloat())

        txt2.id = R.id.txtTitle
        txt1.id = R.id.txtDesc

        // The row must be in wraper before its layoutParams are touched below, because a view that
        // has never been added has no layout params.
        wraper.addView(row)

        txt1.gravity = Gravity.START
        txt2.gravity = Gravity.START
        row.gravity = Gravity.CENTER
        (txt1.layoutParams as TableRow.LayoutParams).weight = 1f
        (txt2.layoutParams as TableRow.LayoutParams).weight = 1f
        row.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT

        return row
    }

    fun createTagView(activity: Activity, text: String?, action: (() -> Unit)? = null): View {
        // Inflated with no root, so the tag keeps no parent layout params until it is added
        // somewhere.
        val v = activity.layoutInflater.inflate(R.layout.tag_view, null)
        val txt = v.findViewById<TextView>(R.id.txt)
        val txtIcon = v.findViewById<TextView>(R.id.txtIcon)
        txt.text = text
        txtIcon.text = activity.getString(R.string.ic_lin_small_cross)
        AppUtils.applyLayoutFlags(v as ViewGroup)

        // The whole tag, cross icon included, is clickable only when an action is given.
        action?.let { act ->
            v.setOnClickListener { runAction(act, v) }
        }

        return v
    }

    fun createTextView(
        activity: Activity,
        wraper: ViewGroup? = null,
        mString: String,
        color: Int = R.color.textBlack,
        textSize: Float = activity.resources.getDimension(R.dimen._10sdp),
        gravity: Int = 0,
        height: Int = 0,
        isSelected: Boolean = false,
        listener1: View.OnClickListener? = null
    ): TextView {

        var fontIranL = G.fontIranL
        val txt = TextView(activity)
        // Html.fromHtml collapses plain newlines, so each one becomes <br> to keep the line
        // breaks. For example, "a\nb" renders on two lines.
        val txtStr = mString.replace("\n", "<br>")

        txt.text = Html.fromHtml(txtStr)
        // textSize is in pixels. The default is the raw _10sdp pixel value, while createTableRow
        // passes AppUtils.getDimensionPx.
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        txt.typeface = fontIranL

        // color is a color resource id, not a color value; 0 keeps the default text color.
        if (color != 0)
            txt.setTextColor(activity.color(color))
        // The minimum height equals the text size in pixels, so one line always fits.
        txt.minimumHeight = textSize.toInt()
        if (gravity == 0)
            txt.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        else
            txt.gravity = gravity
        wraper?.addView(txt)
        // Padding and height apply only with a parent. The height cast works because a
        // LinearLayout parent creates LinearLayout.LayoutParams on addView, and height 0 keeps the
        // default height.
        wraper?.let {
            txt.setPadding(20, 2, 20, 2)
            if (wraper is LinearLayout && height > 0)
                (txt.layoutParams as LinearLayout.LayoutParams).height = height
        }

        if (listener1 != null) {
            txt.setOnClickListener(listener1)
            // A clickable text gets the theme's selectableItemBackground as touch feedback.
            val outValue = TypedValue()
            activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            txt.setBackgroundResource(outValue.resourceId)
        }
        txt.isSelected = isSelected
        return txt
    }

    fun createLabelView(activity: Activity, text: String?): TextView {
        val textView = TextView(activity)
        textView.text = Html.fromHtml(text)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen._12sdp))
        textView.typeface = G.fontIranL
        textView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryHalfAlpha))
        textView.minimumHeight = activity.resources.getDimension(R.dimen._20sdp).toInt()
        // Unlike the other builders, the label is aligned right and not added to any parent.
        textView.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        return textView
    }

    fun createIconButton(
        context: Context,
        title: String,
        icon: Int,
        logoBtnSec: ButtonBar?,
        listener: View.OnClickListener?
    ):
            View {
        val lyt = LinearLayout(context)
        lyt.orientation = LinearLayout.HORIZONTAL
        lyt.gravity = Gravity.CENTER
        lyt.setPadding(
            context.resources.getDimension(R.dimen._5sdp).toInt(),
            0,
            context.resources.getDimension(R.dimen._5sdp).toInt(),
            0
        )

        val txtIcon = TextView(context)
        txtIcon.text = context.getString(icon)
        txtIcon.tag = "icon"
        txtIcon.typeface = G.fontIcon
        txtIcon.setTextColor(ContextCompat.getColor(context, R.color.textDark))
        txtIcon.textSize =
            context.resources.getDimension(R.dimen._13sdp) / context.resources.displayMetrics.density
        txtIcon.gravity = Gravity.CENTER

        val txtTitle = TextView(context)
        txtTitle.id = R.id.txtBtnTitle
        txtTitle.text = Html.fromHtml(title)
        txtTitle.setTextColor(ContextCompat.getColor(context, R.color.textDark))
        txtTitle.textSize =
            context.resources.getDimension(R.dimen._9sdp) / context.resources.displayMetrics.density
        // The title is added before the icon, so in a left-to-right parent the icon sits to the
        // right of the title.
        lyt.addView(txtTitle)
        lyt.addView(txtIcon)
        lyt.setBackgroundResource(R.drawable.ripple)
        txtIcon.height = context.resources.getDimension(R.dimen._30sdp).toInt()
        txtIcon.setPadding(10, 0, 10, 0)

        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.setMargins(
            context.resources.getDimension(R.dimen._4sdp).toInt(),
            0,
            context.resources.getDimension(R.dimen._4sdp).toInt(),
            0
        )
        lyt.layoutParams = lp

        if (listener != null)
            lyt.setOnClickListener(listener)

        // Only a MyEditText or StatusTextView bar supplies a background color. Every other bar,
        // and null, keeps the dark text set above.
        val bgColor = when (logoBtnSec) {
            is MyEditText -> logoBtnSec.bg_color
            is StatusTextView -> logoBtnSec.bg_color
            else -> null
        }
        if (bgColor != null && AppUtils.isDarkColor(bgColor)) {
            txtIcon.setTextColor(ContextCompat.getColor(context, R.color.textAlwaysWhite))
            txtTitle.setTextColor(ContextCompat.getColor(context, R.color.textAlwaysWhite))
        }
        return lyt
    }

    fun applyStripedBackground(activity: Activity, viewGroup: ViewGroup, roundedEven: Boolean = true) {
        // Striping follows child index, not visible order. Hidden children still count toward the
        // even/odd pattern, but their backgrounds are left unchanged.
        for (i in 0 until viewGroup.childCount) {
            val v = viewGroup.getChildAt(i)
            if (v.visibility == View.VISIBLE) {
                if (i % 2 == 0) {
                    if (roundedEven)
                        v.setBackgroundResource(R.drawable.rounded_gray)
                    else
                        v.setBackgroundColor(ContextCompat.getColor(activity, R.color.bgGray))
                    // A TextBanner's inner text view also gets gray, so the banner's own
                    // background does not cover the stripe.
                    if (v is TextBanner)
                        v.textView.setBackgroundColor(ContextCompat.getColor(activity, R.color.bgGray))
                } else {
                    v.background = null
                }
            }
        }
    }

    fun createPairRow(
        activity: Activity,
        wraper: LinearLayout,
        v1: ButtonBar,
        v2: ButtonBar
    ): LinearLayout {
        // Both fields must be added before their params are cast to LinearLayout.LayoutParams; the
        // new row creates those params on addView.
        val lyt = LinearLayout(activity)
        lyt.addView(v1)
        lyt.addView(v2)
        (v1.layoutParams as LinearLayout.LayoutParams).weight = 1f
        (v2.layoutParams as LinearLayout.LayoutParams).weight = 1f
        // Width 0 lets the weights alone share the row, half each.
        v1.layoutParams.width = 0
        v2.layoutParams.width = 0
        wraper.addView(lyt)
        // The inner input view of each field, whose margins are adjusted below
        var edt: View? = null
        var edt2: View? = null
        // Each supported field type exposes its input view under a different member. A bar of any
        // other type leaves edt or edt2 null.
        if (v1 is MyEditText)
            edt = (v1 as MyEditText).editText
        if (v2 is MyEditText)
            edt2 = (v2 as MyEditText).editText
        if (v1 is StatusTextView)
            edt = (v1 as StatusTextView).mainTextView
        if (v2 is StatusTextView)
            edt2 = (v2 as StatusTextView).mainTextView
        if (v1 is MyDateView)
            edt = (v1 as MyDateView).getTextView()
        if (v2 is MyDateView)
            edt2 = (v2 as MyDateView).getTextView()

        val margins = AppUtils.getDimensionPx(R.dimen._10sdp).toInt()
        // Right-to-left direction puts v1 on the right and v2 on the left.
        lyt.layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
        // Only v1's description and error texts get a left margin, which sets them apart from v2
        // in the middle of the row.
        if (v1.findViewById<TextView>(R.id.txtDesc) != null) {
            (v1.findViewById<TextView>(R.id.txtDesc).layoutParams as ViewGroup.MarginLayoutParams).setMargins(
                margins,
                0,
                0,
                0
            )
        }
        if (v1.findViewById<TextView>(R.id.txtError) != null) {
            (v1.findViewById<TextView>(R.id.txtError).layoutParams as LinearLayout.LayoutParams).setMargins(
                margins,
                0, 0, 0
            )
        }
        (edt?.layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, margins, margins, 0)
        (edt2?.layoutParams as ViewGroup.MarginLayoutParams).setMargins(margins, margins, margins, 0)

        // Styling runs after the row is built, so each field takes on the wrapper's background
        // color.
        if (v1 is MyEditText)
            wraper.styleEditText(activity, v1 as MyEditText)
        if (v2 is MyEditText)
            wraper.styleEditText(activity, v2 as MyEditText)
        if (v1 is StatusTextView)
            wraper.styleTextEdit(activity, v1 as StatusTextView)
        if (v2 is StatusTextView)
            wraper.styleTextEdit(activity, v2 as StatusTextView)

        return lyt
    }

    fun createRoundedDrawable(
        bgColor: Int,
        borderColor: Int,
        borderThickness: Int = 3,
        radius: Float = AppUtils.getDimensionPx(R.dimen.edt_corners_radios).toFloat(),
        borderLess: Boolean = false
    ): GradientDrawable {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        // Eight values cover the x and y radius of all four corners. Each gets the same radius, so
        // every corner is equally round.
        val radii = FloatArray(8)
        for (i in radii.indices) {
            radii[i] = radius
        }
        shape.cornerRadii = radii
        shape.setColor(bgColor)
        // With borderLess set, no stroke is drawn, and borderThickness and borderColor have no
        // effect.
        if (!borderLess)
            shape.setStroke(borderThickness, borderColor)
        return shape
    }

    private fun runAction(action: () -> Unit, v: View) {
        action()
    }

    // Takes over the wrapper's background color and switches to white text on dark colors
    private fun ViewGroup.styleEditText(activity: Activity, edt: MyEditText) {
        // A background that is not a ColorDrawable, such as a shape or none, leaves bg_color as
        // the field already had it.
        if (background is ColorDrawable)
            edt.bg_color = (background as ColorDrawable).color
        if (AppUtils.isDarkColor(edt.bg_color)) {
            edt.textColor = ContextCompat.getColor(activity, R.color.textAlwaysWhite)
            edt.editText.setTextColor(edt.textColor)
        }
        edt.setBackgroundColor(edt.bg_color)
        edt.txtDesc.setBackgroundColor(edt.bg_color)
        // defBg builds a rounded drawable from the updated bg_color, so the input box matches the
        // wrapper.
        edt.editText.background = edt.defBg
    }

    /**
     * Does the same as styleEditText for a StatusTextView: it takes over the wrapper's plain
     * background color, switches the main text to white on dark colors, and gives the main text a
     * rounded background.
     */
    private fun ViewGroup.styleTextEdit(activity: Activity, edt: StatusTextView) {
        if (background is ColorDrawable)
            edt.bg_color = (background as ColorDrawable).color
        if (AppUtils.isDarkColor(edt.bg_color)) {
            edt.textColor = ContextCompat.getColor(activity, R.color.textAlwaysWhite)
            edt.mainTextView.setTextColor(edt.textColor)
        }
        edt.setBackgroundColor(edt.bg_color)
        edt.txtDesc.setBackgroundColor(edt.bg_color)
        edt.mainTextView.background = edt.defBg
    }
}
