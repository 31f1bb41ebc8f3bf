/*
 * Shows a number in a TextSwitcher between up and down arrows, with an optional unit label beside
 * it. The switcher's current text is the only stored value: every read parses that text back
 * through AppUtils, and every change writes formatted text that slides in from a direction chosen
 * by animateUp or animateDown. An arrow tap checks the range, sets the slide direction, writes the
 * new text, then passes the newly parsed value to the up or down callback. XML attributes can
 * override the selectable flag and text colour given to the constructor.
 */
package tools.custom_views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.adin.supermarket.R
import ir.zallemex.supermarket.ResourceIds
import tools.AppUtils
import tools.MoneyFormat

class MyNumberPicker : ButtonBar {

    constructor(mContext: Context, wrapLayout: ViewGroup? = null, attributeSet: AttributeSet? = null, negativAllowedC: Boolean = false, selectableC: Boolean = true, mText: String = "", bg_color: Int = 0,
                        textColor: Int = 0, upWorkC: ((Double)->Unit)? = null, downWorkC: ((Double)->Unit)? = null) : super(mContext, attributeSet) {
        this.mContext = mContext
        this.wrapLayout = wrapLayout
        this.mText = mText
        this.negativAllowed = negativAllowedC
        this.selectable = selectableC
        this.upWork = upWorkC
        this.downWork = downWorkC

        // Index 0 of the styled attributes overrides the selectable argument, and index 1 sets
        // textColor, defaulting to textBlack. The array is recycled right after.
        val typedArray = context.obtainStyledAttributes(attrs, ResourceIds.MyNumberPicker)
        selectable = typedArray.getBoolean(0, selectable!!)
        this.textColor = typedArray.getColor(1, ContextCompat.getColor(mContext, R.color.textBlack))!!
        typedArray.recycle()
        // The textColor parameter shadows the property here, so the argument only feeds
        // textDarkColor; zero picks textDark.
        this.textDarkColor = if (textColor == 0) ContextCompat.getColor(mContext, R.color.textDark) else textColor
        this.bg_color = bg_color
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val pView = inflater.inflate(R.layout.number_picker, null)
        switcher = pView.findViewById<View>(R.id.txt) as TextSwitcher
        upText = pView.findViewById(R.id.txtUp) as TextView
        downText = pView.findViewById(R.id.txtDown) as TextView
        extraText = pView.findViewById(R.id.txtExtra) as TextView
        extraText.visibility = View.GONE
        this.setTextColor1(this.textColor)
        switcher.setInAnimation(mContext, R.anim.slide_in_down)
        switcher.setOutAnimation(mContext, R.anim.slide_out_down)
        upText.setOnClickListener {
            // A maxValue of zero means no upper bound. With max 5 and value 5, the next step would
            // be 6, which is over the bound, so the tap is ignored.
            if (maxValue > 0 && getDouble() + 1 > maxValue)
                return@setOnClickListener
            animateDown()
            switcher.setText(MoneyFormat.instance.format2(getDouble() + 1))
            // setText has already switched to the new child, so the callback receives the new
            // value.
            upWork?.invoke(getDouble())
        }

        // Uses the constructor's flag, not the one set later by setNegativAllowed
        downText.setOnClickListener {
            // Without negatives, values under 1 cannot step down, so 0.5 stays put rather than
            // reaching -0.5.
            if (!negativAllowedC && getDouble() < 1)
                return@setOnClickListener
            // A minValue of zero means no lower bound. With min 2, a value of 2.5 would drop to
            // 1.5, so the tap is ignored.
            if (minValue != 0.0 && getDouble() - 1 < minValue)
                return@setOnClickListener
            animateUp()
            switcher.setText(MoneyFormat.instance.format2(getDouble() - 1))
            downWork?.invoke(getDouble())
        }
        // This runs after the styled attributes are read, so arrow visibility follows the final
        // flag.
        this.setSelectable1(selectable!!)
        switcher.setBackgroundColor(this.bg_color)
        this.setBackgroundColor(this.bg_color)
        this.addView(pView)
    }
    val mContext:Context
    private var negativAllowed: Boolean = false
    private lateinit var switcher: TextSwitcher
    private lateinit var upText: TextView
    private lateinit var downText: TextView
    private lateinit var extraText: TextView
    val wrapLayout: ViewGroup?
    var textColor: Int = 0
    private val textDarkColor: Int
    var mText: String
    private var maxValue: Double = 0.0
    private var minValue: Double = 0.0
    private var upWork: ((Double)->Unit)? = null
    private var downWork: ((Double)->Unit)? = null
    private var selectable: Boolean = true
    constructor(context: Context?, set: AttributeSet?) : this(context as Context, attributeSet = set)

    /**
     * The value is read from the visible child's text, so anything written with setValue must be
     * text the parser accepts.
     */
    fun getDouble() = AppUtils.instance.parseDouble((switcher.currentView as TextView).text.toString())
    fun getInt() = AppUtils.instance.parseInt((switcher.currentView as TextView).text.toString())

    val double: Double
        @JvmName("doubleValue") get() = getDouble()

    val int: Int
        @JvmName("intValue") get() = getInt()

    /** The shown number; setting it goes through setNumber. */
    @set:JvmName("setNumberValue")
    var number: Double
        get() = getDouble()
        set(value) = setNumber(value)

    /** The text beside the number (the unit); setting it goes through setExtra. */
    @set:JvmName("setExtraValue")
    var extra: String
        get() = extraText.text.toString()
        set(value) = setExtra(value)

    val text_color: Int
        get() {return textDarkColor}

    fun animateUp() {
        switcher.setInAnimation(mContext, R.anim.slide_in_up)
        switcher.setOutAnimation(mContext, R.anim.slide_out_up)
    }

    fun animateDown() {
        switcher.setInAnimation(mContext, R.anim.slide_in_down)
        switcher.setOutAnimation(mContext, R.anim.slide_out_down)
    }

    fun setRange(min: Double, max: Double) {
        maxValue = max
        minValue = min
    }

    fun setDownWork1(downWork: (Double) -> Unit) {
        this.downWork = downWork
    }

    fun setExtra(extraText: String) {
        this.extraText.text = extraText
        this.extraText.visibility = View.VISIBLE
    }

    fun setNegativAllowed(value: Boolean) {
        this.negativAllowed = value
    }

    /**
     * A smaller new number slides up, and a larger or equal one slides down; going from 5 to 3
     * uses animateUp.
     */
    fun setNumber(nu: Int) {
        if (this.getInt() > nu)
            animateUp()
        else
            animateDown()
        this.switcher.setText(MoneyFormat.instance.format2(nu))
    }

    fun setNumber(nu: Double) {
        if (this.getDouble() > nu)
            animateUp()
        else
            animateDown()
        this.switcher.setText(MoneyFormat.instance.format2(nu))
    }

    /**
     * This only stores the flag; setSelectable1 also shows or hides the arrows.
     */
    fun setSelectable(value: Boolean) {
        this.selectable = value
    }

    fun setSelectable1(value: Boolean) {
        this.selectable = value
        if (selectable!!) {
            upText.visibility = View.VISIBLE
            downText.visibility = View.VISIBLE
        } else {
            upText.visibility = View.GONE
            downText.visibility = View.GONE
        }
    }

    /**
     * Both switcher children are coloured, since TextSwitcher alternates between them and each
     * must match; the layout must supply two TextViews.
     */
    fun setTextColor1(i: Int) {
        val c = switcher.getChildAt(0) as TextView
        c.setTextColor(i)
        val c1 = switcher.getChildAt(1) as TextView
        c1.setTextColor(i)
    }

    fun setUpWork1(upWork: (Double) -> Unit) {
        this.upWork = upWork
    }

    /**
     * Writes the text as given, with no formatting, range check, direction change or callback.
     */
    fun setValue(value: String) {
        switcher.setText(value)
    }
    /**
     * The float is written through a string template, so 2.5f shows as 2.5.
     */
    fun setValue(serviceName: Float) {
        switcher.setText("$serviceName")
    }

}
