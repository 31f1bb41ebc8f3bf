/*
 * Builds a labelled text field: a description label, a main text line, a strip of icon buttons and
 * an error/info line, all inflated from one layout and added to this ButtonBar. The constructor
 * resolves colours, wires the child views and optionally attaches itself to a wrapper whose solid
 * background colour it adopts. setText, setHintText and updateClearButton work together: text
 * colour, label visibility and the clear button's visibility follow each text change. showLoading
 * must run before hideLoading, because hideLoading uses the lateinit waitBtn.
 */
package tools.custom_views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.text.InputFilter
import android.text.Spanned
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.adin.supermarket.R

import tools.AppUtils

/**
 * Text view with a description label, an optional clear button, a loading indicator and an error line.
 * */
@SuppressLint("ViewConstructor")
class StatusTextView(
    val mContext: Activity,
    val wraper: ViewGroup? = null,
    var mString: String = "",
    var singleLine: Boolean = true,
    var showHintText: Boolean = false,
    var descText: String = "",
    val max_lenght: Int = 5000,
    val max_line: Int = 1,
    backgroundColor: Int = 0,
    textColor: Int = 0,
    var click: (() -> Unit)? = null
) :
    ButtonBar(mContext, null), InputView {
    private var mainText: TextView
    var txtDesc: TextView
    private var errorView: TextView
    lateinit var waitBtn: View
    var clearBtn: View? = null
    /**
     * Starts as the constructor colour or textDark; setBgColor can replace it with white on dark
     * backgrounds, and setText, setInfo and postErrorText reuse it.
     */
    var textColor: Int
    val string: String
        /**
         * A text of exactly "null" reads as empty; for example, setText(null as Spanned?) stores
         * "null", which this getter returns as "".
         */
        @JvmName("stringValue") get() {
            val s = mainText.text.toString()
            return if (s == "null") "" else s
        }

    fun getMainTextView(): TextView {
        return mainText
    }

    val mainTextView: TextView
        @JvmName("mainTextViewValue") get() = mainText

    val descTextView: TextView
        get() = txtDesc

    /** The shown text; setting it goes through setText. */
    @set:JvmName("setTextValue")
    var text: String
        get() = string
        set(value) = setText(value)

    /** The description label's text. */
    @set:JvmName("setDescText1Value")
    var descText1: String
        get() = descText
        set(value) = updateDescText(value)

    @set:JvmName("setBgColorValue")
    var bgColor: Int
        get() = bg_color
        set(value) = setBgColor(value)

    fun setDescText1(string: String) = updateDescText(string)

    fun getString(): String = string

    fun setSingleLine1(singleLine: Boolean) = applySingleLine(singleLine)

    fun setOnClear(work: () -> Unit) = addClearButton(work)

    /** Shows a small info line under the text, in the text colour. */
    fun setInfo(info: String) {
        errorView.text = Html.fromHtml(info)
        errorView.setTextColor(textColor)
        errorView.visibility = View.VISIBLE
    }

    fun updateClearButton() {
        if (clearBtn != null) {
            // Text drawn in borderColor counts as a placeholder, so no clear button is shown for
            // it; otherwise the button shows only for non-empty text.
            if (mainText.currentTextColor == borderColor)
                clearBtn!!.visibility = View.GONE
            else if (string.isNotEmpty())
                clearBtn!!.visibility = View.VISIBLE
            else
                clearBtn!!.visibility = View.GONE
        }
    }

    fun addClearButton(work: () -> Unit) {
        // Clearing empties the text, then runs the caller's work, then restores the hint if hints
        // are enabled, so the hint is the last thing shown.
        clearBtn =
            addButton(R.string.ic_lin_small_cross) {
                setText("")
                work()
                if (showHintText)
                    setHintText(descText)
            }
        // Sets the new button's initial visibility from the current text.
        updateClearButton()
    }

    fun hideLoading() {
        // Throws if showLoading was never called, because waitBtn is lateinit.
        val animation = AnimationUtils.loadAnimation(mContext, R.anim.fade_out)
        waitBtn.startAnimation(animation)
        waitBtn.visibility = View.GONE
        // Removes only the loading button from lytBtn, so the clear button stays.
        lytBtn.removeView(waitBtn)
    }

    fun postErrorText(text: String) {
        (context as Activity).runOnUiThread {
            errorView.setBackgroundColor(bg_color)
            errorView.text = Html.fromHtml(text)
            errorView.visibility = View.VISIBLE
            errorView.setTextColor(textColor)
            val animation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_by_alpha)
            errorView.startAnimation(animation)
        }
    }

    fun showLoading() {
        // Each call adds a new button through addButton and points waitBtn at the latest one.
        waitBtn = addButton(R.string.ic_circular_progress) {}
        waitBtn.visibility = View.VISIBLE

        // Spins from 0 to 359 degrees around the button's centre, one turn per 500 ms, repeating
        // until hideLoading removes it.
        val rotate = RotateAnimation(
            0F, 359F,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        rotate.duration = 500
        rotate.repeatCount = Animation.INFINITE
        rotate.interpolator = LinearInterpolator()
        // Disabled so the spinner cannot be clicked.
        waitBtn.isEnabled = false
        waitBtn.startAnimation(rotate)
    }

    init {
        borderColor = ContextCompat.getColor(mContext, R.color.colorPrimaryHalfAlpha)
        // The constructor argument 0 means use the theme default; any other value is used as
        // given.
        this.textColor = if (textColor == 0) ContextCompat.getColor(mContext, R.color.textDark) else textColor
        bg_color = if (backgroundColor == 0) ContextCompat.getColor(mContext, R.color.bgLight) else backgroundColor
        val li = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent, then added to this view further down with addView(view).
        val view = li.inflate(R.layout.my_text_view, null)
        setBackgroundColor(bg_color)
        mainText = view.findViewById(R.id.txt)
        txtDesc = view.findViewById(R.id.txtDesc)
        lytBtn = view.findViewById(R.id.lytBtn)
        errorView = view.findViewById(R.id.txtError)

        txtDesc.setTextColor(borderColor)
        txtDesc.setBackgroundColor(bg_color)
        mainText.setHintTextColor(borderColor)
        txtDesc.text = Html.fromHtml(descText)
        mainText.setTextColor(this.textColor)
        txtDesc.visibility = View.VISIBLE
        mainText.background = defBg
        // Caps the text length at max_lenght characters, 5000 by default.
        mainText.filters = arrayOf(InputFilter.LengthFilter(max_lenght))
        applySingleLine(singleLine)
        // a line limit above one turns single-line mode off
        if (max_line > 1) {
            applySingleLine(false)
            mainText.maxLines = max_line
        }
        updateDescText(descText)
        if (showHintText)
            setHintText(descText)
        setOnClickListener { click?.invoke() }
        // A long press copies the raw text to the clipboard and shows a toast.
        setOnLongClickListener {
            AppUtils.copyToClipboard(mContext, mainText.text.toString())
            AppUtils.showStringResToast(R.string.copied)
            true
        }
        if (mString.isNotEmpty())
            setText(mString)
        addView(view)
        if (wraper != null) {
            // Only a plain ColorDrawable background is adopted; other drawables keep the resolved
            // bg_color.
            val background = wraper.background
            if (background is ColorDrawable)
                bg_color = background.color
            wraper.addView(this)
        }
        mainText.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
        // Reapplies the final colour to every child, including any colour taken from the wrapper.
        setBgColor(bg_color)
    }

    fun setBgColor(i: Int) {
        bg_color = i
        setBackgroundColor(i)
        errorView.setBackgroundColor(i)
        mainText.background = defBg
        txtDesc.setBackgroundColor(i)
        // A dark, non-transparent colour switches the text to white; a light colour leaves
        // textColor unchanged, so an earlier switch to white stays.
        if (i != Color.TRANSPARENT && AppUtils.isDarkColor(i)) {
            textColor = ContextCompat.getColor(mContext, R.color.textAlwaysWhite)
            mainText.setTextColor(textColor)
            txtDesc.setTextColor(textColor)
        }
        invalidate()
    }

    fun updateDescText(string: String) {
        descText = string
        txtDesc.text = Html.fromHtml(string)
    }

    fun setDescText(string_id: Int) {
        val string = mContext.getString(string_id)
        updateDescText(string)
    }

    fun setHintText(string: String) {
        mainText.hint = string
        val animation = AnimationUtils.loadAnimation(mContext, R.anim.fade_out)
        txtDesc.visibility = View.GONE
        txtDesc.startAnimation(animation)
    }

    fun applySingleLine(singleLine: Boolean) {
        this.singleLine = singleLine
        mainText.setSingleLine(singleLine)
        // Multi-line mode allows up to 200 lines unless a caller sets maxLines afterwards.
        if (!this.singleLine) mainText.maxLines = 200
    }

    fun setText(string: String) {
        mainText.setTextColor(textColor)
        mString = string
        // Newlines become <br> so the HTML parser keeps the line breaks.
        mainText.text = Html.fromHtml(string.replace("\n", "<br>"))
        // Brings back a description label that setHintText hid, once real text is shown.
        if (descText.isNotEmpty() && txtDesc.visibility == View.GONE) {
            txtDesc.visibility = View.VISIBLE
            val animation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in)
            txtDesc.startAnimation(animation)
        }
        updateClearButton()
    }

    fun setText(spanned: Spanned?) {
        // The string overload runs first for its colour, label and mString updates; the spans then
        // replace the parsed text so their formatting is kept.
        setText(spanned.toString())
        if (spanned != null) {
            mainText.text = spanned
            updateClearButton()
        }
    }

    fun setTextAsHtml(string: String) {
        // Sets only the displayed text, leaving mString, the text colour and the clear button
        // unchanged.
        mainText.text = Html.fromHtml(string)
    }
}
