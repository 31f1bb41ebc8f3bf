package tools.custom_views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.text.Html
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.adin.supermarket.R

import tools.custom_views.flexbox.FlexboxLayout

/**
 * A field-like box whose content is a wrapping row of item views (e.g. the payments of an
 * invoice), with an optional title line under the items and a footer holding the description
 * label and the button strip. The item area is the first child, and addView/removeView of a
 * single view work on the items.
 */
class MyFlexView(val mContext: Activity, attrs: AttributeSet? = null) : ButtonBar(mContext, attrs) {
    val txtDesc: TextView
    val txtTitle: TextView
    val lytItems: FlexboxLayout
    private val clearBtn: View

    /** XML inflation path; the context must be an Activity. */
    constructor(context: Context, attrs: AttributeSet?) : this(context as Activity, attrs)

    init {
        orientation = VERTICAL
        bg_color = ContextCompat.getColor(mContext, R.color.bgLight)
        txtDesc = TextView(mContext).apply { setTextColor(borderColor) }
        lytItems = FlexboxLayout(mContext)
        txtTitle = TextView(mContext).apply {
            setTextColor(ContextCompat.getColor(mContext, R.color.textDark))
            visibility = View.GONE
        }
        lytBtn = LinearLayout(mContext)
        val footer = LinearLayout(mContext)
        footer.addView(txtDesc, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        footer.addView(lytBtn)
        super.addView(lytItems, -1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        super.addView(txtTitle, -1, generateDefaultLayoutParams())
        super.addView(footer, -1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        clearBtn = addButton(R.string.ic_lin_small_cross) { clear() }
        background = defBg
    }

    override fun addView(child: View?) {
        lytItems.addView(child)
    }

    override fun removeView(view: View?) {
        if (view?.parent == lytItems) lytItems.removeView(view) else super.removeView(view)
    }

    fun getFlex(): FlexboxLayout = lytItems

    fun getClearBtn(): View = clearBtn

    fun setDesc(text: String) = setHintAndDescText(text)

    fun clearItems() = clear()

    fun addTag(view: View) = addItem(view)

    fun removeTag(view: View) = removeItem(view)

    fun clearTags() = clear()

    fun clearItemViews() = clear()

    fun addItemView(view: View) = addItem(view)

    fun removeItemView(view: View) = removeItem(view)

    fun setHintAndDescText(text: String) {
        txtDesc.text = Html.fromHtml(text)
    }

    fun setClearBtnVisibility(visible: Boolean) {
        clearBtn.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun addItem(view: View) {
        lytItems.addView(view)
    }

    fun removeItem(view: View) {
        lytItems.removeView(view)
    }

    fun clear() {
        lytItems.removeAllViews()
    }

    fun setTitle(title: String) {
        txtTitle.text = Html.fromHtml(title)
        txtTitle.visibility = View.VISIBLE
    }

    fun hideTitle() {
        txtTitle.visibility = View.GONE
    }
}
