/*
 * Builds a labelled text field by inflating an EditText layout with a description label, an error
 * label, a disabler overlay and a button row, then adding it to itself and, if given, to
 * wrapLayout. The init block reads settings and XML attributes, then attaches a TextWatcher and a
 * focus listener. The watcher reformats price input and shows or hides the clear button, the
 * calculator button and the description label. The inputType code drives both input handling (the
 * watcher, setText) and output (string), so it must be set before text is entered or read. Colours
 * live in bg_color, and setBgColor pushes that value to the container, the labels and the field
 * background.
 */
package tools.custom_views

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.adin.supermarket.R

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.ResourceIds

import tools.Animations
import tools.AppUtils
import tools.MoneyFormat
import tools.UserSession
import tools.activity.ActivityRoot
import tools.calculator.calcdialog.CalcDialog

/**
 * Parameter names do not match their use: bg_none only turns autoCompletText on, and
 * set_line_color becomes isHideCalc. A bgColor of 0 selects R.color.bgLight. For price and phone
 * types, max_lenght is replaced by a resource value.
 */
class MyEditText(
    var mContext: Activity,
    val wrapLayout: ViewGroup ?= null,
    val mString: String = "",
    var hintDescText: String = "",
    private val singleLine: Boolean = true,
    var max_line: Int = 1,
    var inputType: Int = TYPE_DEFAULT_PLACEHOLDER,
    var max_lenght: Int = 50,
    attrs: AttributeSet ?= null,
    bg_none: Boolean = false,
    set_line_color: Boolean = false,
    bgColor: Int = 0
) : ButtonBar(mContext, attrs), InputView {
    /**
     * Chooses the custom_auto_edit_text layout over my_edit_text in init, and autoEditText's cast
     * only succeeds when it was true at inflation time.
     */
    var autoCompletText: Boolean = false
    /**
     * When true, the calculator button is hidden after construction, kept hidden on empty text and
     * hidden again when text is typed.
     */
    var isHideCalc: Boolean = false
    var textColor = 0
    private var hintText: String = ""
    private var descText: String = ""
    /**
     * Suppresses only the start of animations; visibility changes still happen.
     */
    var noTextAnimation = false
    var txtError_use_as_desc: Boolean = false
        get() = field

    lateinit var cursor       : Drawable
    @get:JvmName("editTextValue")
    var editText     : EditText
    var clearBtn     : View
    var txtDesc      : TextView
    var txtError     : TextView
    val disabler: View?
    @set:JvmName("setEditableValue")
    var isEditable: Boolean = true
    var calBtn: View ?= null
    /**
     * Holds the EditText input type saved by setEnable(false), and is null while enabled; the
     * elvis keeps the first saved value so a second disable does not save TYPE_NULL.
     */
    private var enabledInputType: Int? = null

    /**
     * XML constructor; the context is cast to ActivityRoot, so the view must be inflated inside
     * one.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context as ActivityRoot, attrs = attrs)

    init {
        // Only switches on; an explicit true is never turned off here, though readAttributes later
        // overwrites it from XML.
        if (!autoCompletText) autoCompletText = bg_none
        isHideCalc = set_line_color
        if(hintDescText.length > 0) {
            hintText = hintDescText
            descText = hintDescText
        }
        if(inputType == TYPE_PRICE)
            max_lenght = mContext.resources.getInteger(R.integer.edt_price_max_lenght)
        else if(inputType == TYPE_PHONE)
            max_lenght = mContext.resources.getInteger(R.integer.edt_phone_max_lenght)
        textColor = ContextCompat.getColor(mContext, R.color.textVeryDark)
        borderColor = ContextCompat.getColor(mContext, R.color.colorPrimaryHalfAlpha)
        // The chosen colour can still be replaced by the XML attribute, then by wrapLayout's
        // ColorDrawable, each applied later in this block.
        bg_color = if(bgColor == 0) ContextCompat.getColor(mContext, R.color.bgLight) else bgColor
        // Runs before inflation so an XML autoCompletText value picks the layout, and after the
        // defaults so an XML colour overrides them.
        if(attrs != null) readAttributes(attrs)
        var v         = mContext.layoutInflater.inflate(R.layout.my_edit_text, null) as ViewGroup
        if (autoCompletText) v = mContext.layoutInflater.inflate(R.layout.custom_auto_edit_text, null) as ViewGroup
        editText      = v.findViewById(R.id.edt)
        lytBtn        = v.findViewById(R.id.lytBtn)
        disabler      = v.findViewById(R.id.disabler)
        txtDesc       = v.findViewById(R.id.txtDesc)
        txtError      = v.findViewById(R.id.txtError)
        txtError.setTextColor(ContextCompat.getColor(mContext, R.color.red))
        // Runs before the watcher is attached. For price fields the buttons it adds are cleared by
        // removeAllViews below, and setupCalculator is called again after the clear button exists.
        setInputType1(this.inputType)
        txtDesc.text = Html.fromHtml(descText)
        txtDesc.setTextColor(borderColor)
        editText.setHintTextColor(borderColor)
        editText.setTextColor(textColor)
        editText.hint = Html.fromHtml(hintText)
        // Replaces any filters from the layout with just the length limit.
        editText.filters = arrayOf(InputFilter.LengthFilter(this.max_lenght))
        editText.maxLines = this.max_line
        setMaxLine(max_line)
        lytBtn.removeAllViews()
        // The button clears only an enabled field; setting empty text makes the watcher hide it
        // again.
        clearBtn = addButton(R.string.ic_lin_small_cross) {
            if (editText.isEnabled)
                editText.setText("")
        }
        clearBtn.visibility = View.GONE
        editText.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Each edit, including programmatic setText, reports to a hosting ActivityRoot and
                // sets dataChange.
                if (mContext is ActivityRoot)
                    (mContext as ActivityRoot).isPhotoSelected(true)
                dataChange = true
                var text = editText.text.toString()
                // Typing hides an error unless showError set txtError_use_as_desc.
                // showErrorAnimated clears it, so its message clears on the next edit.
                if(!txtError_use_as_desc && txtError.visibility == View.VISIBLE) hideError()
                val inputType = this@MyEditText.inputType
                if (inputType == TYPE_PRICE) {
                    if (text != "") {
                        // The watcher detaches itself so its own setText calls do not re-enter it,
                        // and reattaches afterwards. For example ".5" becomes "0.5"; "05" or "0"
                        // clears the field; otherwise commas are stripped and the digits go to
                        // AppUtils.formatThousands. The caret is then moved to the end of the new
                        // text.
                        editText.removeTextChangedListener(this)
                        if(text.startsWith(".")) text = "0$text"
                        if(text.startsWith("0") && !text.startsWith("0.")) {
                            editText.setText("")
                            text = ""
                        }
                        text = text.replace(",", "")
                        if (text != "")
                            editText.setText(AppUtils.formatThousands(text))
                        editText.setSelection(editText.text.toString().length)
                        editText.addTextChangedListener(this)
                    }
                } else if (inputType == TYPE_DEFAULT_PLACEHOLDER) {
                    Log.i("", "")
                } else if (inputType == TYPE_PLAIN) {
                    Log.i("", "")
                } else if (inputType == TYPE_PHONE) {
                    Log.i("", "")
                }
                // The local text, which is comma-free for price fields, decides the layout: empty
                // text hides the clear button and the description (if shown) and may reveal the
                // calculator, while non-empty text shows the description.
                val visibility = txtDesc.visibility
                if (text.isEmpty()) {
                    if (visibility == View.VISIBLE) {
                        clearBtn.visibility = View.GONE
                        val slide = AnimationUtils.loadAnimation(mContext, R.anim.fade_out_by_alpha)
                        if (!noTextAnimation) txtDesc.startAnimation(slide)
                        txtDesc.visibility = View.GONE
                    }
                    if(isEditable && !isHideCalc) {
                        if (calBtn != null && calBtn!!.visibility == View.GONE) {
                            val slide = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_by_alpha)
                            if (!noTextAnimation) calBtn!!.startAnimation(slide)
                            calBtn!!.visibility = View.VISIBLE
                        }
                    }
                } else {
                    if(isEditable && isHideCalc) {
                        if (calBtn != null && calBtn!!.visibility == View.VISIBLE) {
                            val slide = AnimationUtils.loadAnimation(mContext, R.anim.fade_out)
                            if (!noTextAnimation) calBtn!!.startAnimation(slide)
                            calBtn!!.visibility = View.GONE
                        }
                    }
                    if (visibility == View.GONE) {
                        txtDesc.visibility = View.VISIBLE
                        // Read-only or disabled fields still get the description label but return
                        // before the clear button is shown or anything animates.
                        if (!isEditable) return
                        if (!editText.isEnabled) return
                        val slide = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_by_alpha)
                        if (!noTextAnimation) clearBtn.startAnimation(slide)
                        // The "disable" tag comes from disableClear and keeps the clear button
                        // hidden permanently.
                        if (clearBtn.tag == "disable")
                            clearBtn.visibility = View.GONE
                        else
                            clearBtn.visibility = View.VISIBLE
                        val slideAnim = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_up_from_50)
                        if (!noTextAnimation) txtDesc.startAnimation(slideAnim)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })

        // Re-adds the calculator button after lytBtn was cleared, so it sits after the clear
        // button.
        if (this.inputType == TYPE_PRICE) setupCalculator()
        // On focus gain the label and background fade from borderColor to colorAttention over 350
        // ms; on loss they fade from colorAttention back to the hint colour read when the event
        // fires.
        editText.onFocusChangeListener = View.OnFocusChangeListener { _, enable ->
	        val currentColor = editText.currentHintTextColor
	        val colorAttention: Int = ContextCompat.getColor(mContext, R.color.colorAttention)
	        if (G.isAnimationEnabled()) {
		        var colorAnim: ValueAnimator ?= null
		        if (enable) {
			        colorAnim = ValueAnimator.ofObject(
					        ArgbEvaluator(),
					        borderColor,
					        colorAttention
			        )
		        } else {
			        colorAnim = ValueAnimator.ofObject(
					        ArgbEvaluator(),
					        colorAttention,
					        currentColor
			        )
		        }
		        colorAnim.duration = 350
		        colorAnim.addUpdateListener {  //changing hint color
			        txtDesc.setTextColor((it.getAnimatedValue() as Int).toInt())
			        // Each animation frame rebuilds the rounded background with the current
			        // interpolated border colour.
			        editText.background = applyRoundedBackground(bg_color, it.getAnimatedValue() as Int)
		        }
		        colorAnim.start()
	        }
	        else {
		        txtDesc.setTextColor(colorAttention)
		        editText.background = applyRoundedBackground(bg_color, colorAttention)
	        }
        }
        // Initial text goes through setText, so price formatting and the watcher both apply.
        if (mString.isNotEmpty()) setText(mString.replace("\n", "<br>"))
        if(isHideCalc)
            calBtn?.visibility = GONE
        addView(v)
        // A plain colour background on wrapLayout becomes bg_color, overriding bgColor and the XML
        // colour, before this view is appended to it.
        if(wrapLayout != null) {
            val bg = wrapLayout.background
            if(bg is ColorDrawable) bg_color = bg.color
            wrapLayout.addView(this)
        }
        // On a dark background the field text switches to white; textColor is also what showError
        // later uses.
        if (AppUtils.isDarkColor(bg_color)) {
            textColor = ContextCompat.getColor(mContext, R.color.textAlwaysWhite)
            editText.setTextColor(textColor)
        }
        setBgColor(bg_color)
    }

    /**
     * Valid only when the auto-complete layout was inflated; otherwise the cast throws.
     */
    val autoEditText: AutoCompleteTextView
        get() = editText as AutoCompleteTextView

    /**
     * Each numeric getter parses the raw field text, separators included, unlike string, which
     * strips them for price fields.
     */
    fun getDouble(): Double {
        return AppUtils.parseDouble(editText.text.toString())
    }

    fun getFloat(): Float {
        return AppUtils.parseFloat(editText.text.toString())
    }

    fun getInt(): Int {
        return AppUtils.parseInt(editText.text.toString())
    }

    fun getLong(): Long {
        return AppUtils.parseLong(editText.text.toString())
    }

    fun getEditText(): EditText = editText

    /**
     * The JvmName getters give Java callers names that do not clash with getDouble, getLong and
     * getInt.
     */
    val double: Double
        @JvmName("doubleValue") get() = getDouble()

    val long: Long
        @JvmName("longValue") get() = getLong()

    val int: Int
        @JvmName("intValue") get() = getInt()

    /**
     * doString, getString and getResult all return the same value as string.
     */
    fun doString(): String = string

    fun getString(): String = string

    fun getResult(): String = string

    fun setDescRes(resId: Int) = setHintFromRes(resId)

    fun setErrorRes(resId: Int) = showErrorRes(resId)

    fun setEditable(editable: Boolean) = setEditable1(editable)

    /** Re-applies the background after colours or input type changed. */
    fun refresh() {
        // Applies bg_color again and resets the EditText background to defBg, which discards any
        // focus colouring.
        setBgColor(bg_color)
        invalidate()
    }

    val string: String
        @JvmName("stringValue") get() {
            var s = editText.text.toString()
            // A literal "null" maps to "-" or "0" only when the EditText input type is exactly one
            // of these two constants; any other type returns "null" unchanged.
            if (s == "null") {
                if (editText.inputType == InputType.TYPE_TEXT_VARIATION_PERSON_NAME) {
                    return "-"
                } else if (editText.inputType == InputType.TYPE_CLASS_NUMBER) {
                    return "0"
                }
            }
            // Uses the widget's type code, not the EditText input type. U+066C and commas are
            // removed after normalisation, so "12,345" yields "12345".
            if (inputType == TYPE_PRICE) {
                s = s.replace("\u066c", "")
                s = AppUtils.normalizeNumberString(s)
                return s.replace(",", "")
            } else
             return s
        }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Adds a separate watcher that stays attached during the price reformat, so work also runs for
     * the field's own setText calls.
     */
    fun addTextChangedCallback(work: () -> Unit) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                work()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })
    }

    fun setBgColor(color: Int) {
        bg_color = color
        setBackgroundColor(color)
        txtDesc.setBackgroundColor(color)
        txtError.setBackgroundColor(color)
        // Resets the EditText background to defBg, replacing any colour left by the focus
        // animation.
        editText.background = defBg
    }

    fun setBgColorFromRes(colorRes: Int) {
        bg_color = ContextCompat.getColor(mContext, colorRes)
        setBgColor(bg_color)
    }

    fun setHintFromRes(resId: Int, args: Boolean = false) {
        val hint = mContext.getString(resId, args)
        setHintDesc(hint)
    }

    /**
     * Runs on the UI thread and shows the error in textColor. Because it sets
     * txtError_use_as_desc, typing does not hide it, and the post reapplies the background after
     * the current layout pass.
     */
    fun showError(error: String) {
        mContext.runOnUiThread(Runnable {
            txtError.text = error
            txtError.visibility = View.VISIBLE
            txtError.setTextColor(textColor)
            txtError_use_as_desc = true
            editText.requestFocus()
            post { setBgColor(bg_color); invalidate() }
        })
    }

    /**
     * Uses the animated variant, so this message disappears on the next edit.
     */
    fun showErrorRes(resId: Int) {
        val error = mContext.getString(resId)
        showErrorAnimated(error)
    }

    /**
     * Shows the message in red with a fade-in and clears txtError_use_as_desc, so the watcher
     * hides it on the next edit.
     */
    fun showErrorAnimated(error: String) {
        mContext.runOnUiThread(Runnable {
            txtError.text = error
            txtError.visibility = View.VISIBLE
            txtError.setTextColor(Color.RED)
            txtError_use_as_desc = false
            val slideAnim = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_by_alpha)
            txtError.startAnimation(slideAnim)
            editText.requestFocus()
            txtError.setBackgroundColor(bg_color)
        })
    }

    /**
     * Updates only an existing calBtn immediately; the flag also governs later watcher toggling.
     */
    fun setHideCalculator(hideCalculator: Boolean) {
        isHideCalc = hideCalculator
        if (calBtn != null)
            calBtn!!.visibility = if (hideCalculator) GONE else VISIBLE
    }

    /**
     * Sets the same HTML as both the EditText hint and the description label.
     */
    fun setHintDesc(hint: String) {
        hintDescText = hint
        editText.hint = Html.fromHtml(hint)
        txtDesc.text = Html.fromHtml(hint)
        setBgColor(bg_color)
        invalidate()
    }

    fun setHintDescByAnim(hint: String) {
        Animations.replaceText(txtDesc, hint)
        setHintDesc(hint)
    }

    /**
     * Read-only mode shows the disabler overlay, hides the button row and, through isEditable,
     * stops the watcher from showing clear or calculator buttons.
     */
    fun setEditable1(editable: Boolean) {
        this.isEditable = editable
        if (!editable) {
            editText.isFocusable = false
            disabler!!.visibility = View.VISIBLE
            lytBtn.visibility = View.GONE
        } else {
            editText.isClickable = true
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            disabler!!.visibility = GONE
            lytBtn.visibility = View.VISIBLE
        }
    }

    /**
     * Disabling saves the input type, then sets TYPE_NULL and removes the key listener. Enabling
     * borrows the default key listener of a new EditText and restores the saved type. The clear
     * button is not re-shown here; only the watcher does that.
     */
    fun setEnable(enable: Boolean) {
        editText.isEnabled = enable
        if (!enable) {
            enabledInputType = enabledInputType ?: editText.inputType
            editText.keyListener = null
            editText.inputType = InputType.TYPE_NULL
            editText.isFocusable = false
            clearBtn.visibility = View.GONE
            lytBtn.visibility = View.GONE
        } else {
            editText.keyListener = EditText(mContext).keyListener
            enabledInputType?.let { editText.inputType = it }
            enabledInputType = null
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            lytBtn.visibility = View.VISIBLE
        }
    }

    /**
     * Codes without a branch, such as TYPE_DEFAULT_PLACEHOLDER, leave the EditText input type
     * unchanged. TYPE_PRICE also runs setupCalculator, which resets the length limit.
     */
    fun setInputType1(type: Int) {
        inputType = type
        if (type == TYPE_PLAIN)
            editText.inputType = UserSession.generalInputType
        else if (type == TYPE_PRICE) {
            editText.inputType = UserSession.generalInputType
            setupCalculator()
            inputType = TYPE_PRICE
        } else if (type == TYPE_PHONE)
            editText.inputType = UserSession.phoneInputType
        else if (type == TYPE_NUMBER)
            editText.inputType = InputType.TYPE_CLASS_NUMBER
        else if (type == TYPE_DECIMAL)
            editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    }

    /**
     * Replaces the whole filter array, so any other filter on the EditText is dropped.
     */
    fun setMaxLenght(max: Int) {
        max_lenght = max
        editText.filters = arrayOf(InputFilter.LengthFilter(max))
    }

    /**
     * Counts above 1 force multi-line mode; otherwise the constructor's singleLine flag applies.
     * The maxLines limit itself is set only in init.
     */
    fun setMaxLine(count: Int) {
        max_line = count
        if (count > 1)
            editText.isSingleLine = false
        else
            editText.isSingleLine = singleLine
    }

    /**
     * Price text is parsed with commas, formatted by MoneyFormat.format2 and cleared when it
     * parses to 0.0, so "0" leaves the field empty. Other text is rendered as HTML with newlines
     * turned into line breaks.
     */
    fun setText(text: String) {
        if (text.isEmpty())
            editText.setText("")
        else if (inputType == TYPE_PRICE) {
            editText.setText(MoneyFormat.format2(AppUtils.parseNumberWithCommas(text)))
            if(AppUtils.parseDouble(text) == 0.0) editText.setText("")
        } else
            editText.setText(Html.fromHtml(text.replace("\n", "<br>")))
    }

    fun setText(size: Double) {
        // String concatenation gives forms such as "2.5" or "3.0", which then follow the String
        // overload.
        setText("" + size)
    }

    fun setTextNoAnimation(text: String) {
        // The flag is seen because the watcher runs synchronously inside setText.
        noTextAnimation = true
        setText(text)
        noTextAnimation = false
    }

    /**
     * Forces the general input type and the price length limit. Each call adds a new calculator
     * button, stored in calBtn, that opens a CalcDialog bound to editText.
     */
    fun setupCalculator() {
        editText.inputType = UserSession.generalInputType
        max_lenght = mContext.resources.getInteger(R.integer.edt_price_max_lenght)
        editText.filters = arrayOf(InputFilter.LengthFilter(max_lenght))
        calBtn = addButton(R.string.ic_lin_calculator2) {
            val  calcDialog = CalcDialog(editText, mContext)
            calcDialog.show()
        }
    }

    fun disableClear() {
        clearBtn.visibility = View.GONE
        // The watcher checks this tag, so the clear button stays hidden afterwards.
        clearBtn.tag = "disable"
    }

    /**
     * Hides the label at once, plays a fade-out and empties the text only when that animation
     * ends.
     */
    fun hideError() {
        mContext.runOnUiThread(Runnable {
            txtError.visibility = View.GONE
            val slideAnim = AnimationUtils.loadAnimation(mContext, R.anim.fade_out)
            txtError.startAnimation(slideAnim)
            slideAnim.setAnimationListener(object: Animation.AnimationListener{
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationEnd(slideAnim: Animation?) {
                    txtError.text = ""
                }

                override fun onAnimationRepeat(animation: Animation?) {}

            })
        })
    }

    fun readAttributes(attrs: AttributeSet) {
        val typedArray: TypedArray = mContext.obtainStyledAttributes(attrs, ResourceIds.MyCustomEditText2, 0, 0)
        // Indexes 0 and 1 are positions in ResourceIds.MyCustomEditText2. An unset colour keeps
        // any bg_color set earlier.
        autoCompletText     = typedArray.getBoolean(0, false)
        // The XML value replaces autoCompletText even if bg_none already set it, and the
        // TypedArray is recycled after reading.
        bg_color = typedArray.getColor(1, bg_color)
        typedArray.recycle()
    }



    /**
     * Type codes for inputType and setInputType1; their setters are private, so callers can only
     * read them.
     */
    companion object {
        var TYPE_PLAIN  = 1
            get() = field
            private set
        var TYPE_PRICE  = 2
            get() = field
            private set
        var TYPE_PHONE  = 3
            get() = field
            private set
        var TYPE_DEFAULT_PLACEHOLDER = 0
            get() = field
            private set
        var TYPE_NUMBER = 4
            get() = field
            private set
        var TYPE_DECIMAL = 5
            get() = field
            private set

        // Other names callers use for the type codes above.
        val typePlain @JvmName("typePlainValue") get() = TYPE_PLAIN
        val TypePlain @JvmName("typePlainValue2") get() = TYPE_PLAIN
        fun getTypePlain() = TYPE_PLAIN
        val typePrice @JvmName("typePriceValue") get() = TYPE_PRICE
        val TypePrice @JvmName("typePriceValue2") get() = TYPE_PRICE
        fun getTypePrice() = TYPE_PRICE
        val typePhone get() = TYPE_PHONE
        fun phoneInputType() = TYPE_PHONE
        val typeNumber @JvmName("typeNumberValue") get() = TYPE_NUMBER
        fun getTypeNumber() = TYPE_NUMBER
        fun numberInputType() = TYPE_NUMBER
        fun getNumberInputType() = TYPE_NUMBER
        fun decimalInputType() = TYPE_DECIMAL
        val defaultInputType @JvmName("defaultInputTypeValue") get() = TYPE_DEFAULT_PLACEHOLDER
        fun getDefaultInputType() = TYPE_DEFAULT_PLACEHOLDER
    }
}
