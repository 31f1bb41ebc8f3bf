/*
 * Builds a button from the custom_btn layout: a card holding an optional icon text and a title,
 * styled by `type` and added to `wrapLayout` if one is given. The constructor does all setup in a
 * fixed order: colors, then type styling, then overrides for custom background and line count,
 * then the click listener, the texts and the layout params. `errorShown` links the error methods
 * and the click listener. After `setError`, the next click first restores the title and card color
 * through `animateToNormal`, and then runs `click`.
 */
package tools.custom_views

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.Html
import android.text.Spanned
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.adin.supermarket.R
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.card.MaterialCardView
import ir.zallemex.supermarket.G
import tools.AppUtils

class ActionButton(
    val mContext: Activity,
    val wrapLayout: ViewGroup? = null,
    var type: Int =0,
    var mString: String = "",
    var txtIconId: Int = 0,
    private var singleLine: Boolean = true,
    val max_line : Int = 1,
    val marginTop : Float = 0.0f,
    val marginBottom : Float = 0.0f,
    val custom_bg_color : Int = 0,
    val text_view_color : Int = 0,
    val attributeSet: AttributeSet? = null,
    var click: (() -> Unit)? = null
) : ButtonBar(mContext,attributeSet) {





    var card: MaterialCardView
    private var spinner: SpinKitView
    /**
     * Set by `setError` and `setErrorActive`, cleared by `animateToNormal`; the click listener
     * reads it.
     */
    private var errorShown = false
    var textViewTitle:TextView
    /**
     * 0 means no color was passed, so the dark text color resource is used; a literal color value
     * of 0 cannot be chosen here.
     */
    var text_color = if(text_view_color!=0) text_view_color else  ContextCompat.getColor(mContext,R.color.textVeryDark)
    var bgColor = if( custom_bg_color == 0 ) ContextCompat.getColor(mContext,R.color.transparent) else custom_bg_color
    var textViewIcon:TextView
    init {
        // Set before the type styling because the outline and ripple strokes and both error
        // animations read `borderColor`.
        borderColor = ContextCompat.getColor(mContext,R.color.colorAttention)
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent; the root is attached to this view at the end of `init`.
        val root = inflater.inflate(R.layout.custom_btn, null)
        card = root.findViewById(R.id.card)
        spinner = root.findViewById(R.id.wait)
        textViewTitle = root.findViewById(R.id.txtBtnTitle)
        textViewIcon = root.findViewById(R.id.txtBtnIcon)
        textViewTitle.setTextColor(text_color)
        textViewIcon.setTextColor(text_color)
        textViewTitle.setSingleLine(singleLine)

        // Any `type` other than 1 to 4, such as 0, skips every branch and keeps the layout's
        // default card look.
        if (type == TYPE_OUTLINE) {
            card.setCardBackgroundColor(ContextCompat.getColor(context,R.color.transparent))
            card.strokeColor = borderColor
            card.strokeWidth = 4
            card.cardElevation = 0f
            textViewTitle.setTextColor(borderColor)
        }else if(type == TYPE_RIPPLE){
            card.setCardBackgroundColor(ContextCompat.getColor(context,R.color.transparent))
            card.strokeColor = borderColor
            card.strokeWidth = 4
            card.cardElevation = 0f
            card.setBackgroundResource(R.drawable.ripple_transparent_to_attention)
        }
        else if(type == TYPE_GRAY){
            card.setCardBackgroundColor(ContextCompat.getColor(context,R.color.bgGray))
            textViewTitle.setTextSize(AppUtils.getDimensionDp(R.dimen._9sdp))
            textViewIcon.setTextSize(AppUtils.getDimensionDp(R.dimen._12sdp))
            textViewTitle.tag = "l"
            card.cardElevation = 0f
            card.radius = AppUtils.getDimensionPx(R.dimen._11sdp)
            card.minimumHeight = AppUtils.getDimensionPx(R.dimen._22sdp).toInt()
            val lytTexts = root.findViewById<LinearLayout>(R.id.lytTexts)
            val h = AppUtils.getDimensionPx(R.dimen._10sdp).toInt()
            lytTexts.setPadding(h,0,h,0)
        }
        else if(type == TYPE_BORDERED){
            card.setCardBackgroundColor(Color.TRANSPARENT)
            textViewTitle.setTextSize(AppUtils.getDimensionDp(R.dimen._9sdp))
            textViewIcon.setTextSize(AppUtils.getDimensionDp(R.dimen._12sdp))
            textViewTitle.tag = "l"
            card.cardElevation = 0f
            val lytTexts = root.findViewById<LinearLayout>(R.id.lytTexts)
            val h = AppUtils.getDimensionPx(R.dimen._10sdp).toInt()
            lytTexts.setPadding(h,0,h,0)
            card.strokeColor = Color.parseColor("#e1e1e1")
            card.strokeWidth = 4
        }
        // Runs after the type branch, so a custom color wins: for example, `TYPE_GRAY` with
        // `custom_bg_color` set ends with the custom color, not the gray one.
        if (custom_bg_color != 0) {
            card.setCardBackgroundColor(bgColor)
        }
        // With `max_line` 3, the title becomes multi-line and is capped at 3 lines. With the
        // default 1, `setMaxLines(1)` still limits it to one line.
        if (max_line > 1) {
            textViewTitle.setSingleLine(false)
        }
        textViewTitle.setMaxLines(max_line)
        initClickListener()
        // Resource ids are positive, so 0 (the default) hides the icon entirely.
        if (txtIconId > 0) {

            textViewIcon.text = context.getString(txtIconId)
            textViewIcon.setVisibility(View.VISIBLE)
        }


        else{
            textViewIcon.setVisibility(View.GONE)
        }
        if (mString.length > 0) {
            // Newlines become `<br>` because HTML parsing would otherwise fold them into spaces.
            textViewTitle.text = Html.fromHtml(mString.replace("\n", "<br>"))
        }
        addView(root)
        // WRAP_CONTENT params are set before joining `wrapLayout`, so that parent receives them,
        // and the margin casts below work on them.
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        if (wrapLayout != null) {
            wrapLayout.addView(this)
            // Margins apply only when `wrapLayout` is given. They are float pixel values truncated
            // by `toInt`, so 12.9f becomes 12.
            if (marginBottom > 0f) {
                (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = marginBottom.toInt()
            }
            if (marginTop > 0f) {
                (layoutParams as ViewGroup.MarginLayoutParams).topMargin = marginTop.toInt()
            }
        }
    }


    /**
     * Reverses `setError`. The title is rebuilt from `mString` and faded in, and the card
     * background goes from red to `borderColor`: animated over 200 ms when
     * `G.isAnimationEnabled()` is true, otherwise set at once.
     */
    fun animateToNormal() {
        errorShown = false
        val myAnim = AnimationUtils.loadAnimation(mContext, R.anim.fade_in)
        textViewTitle.setText(Html.fromHtml(mString.replace("\n", "<br>")))
        textViewTitle.startAnimation(myAnim)
        val red = ContextCompat.getColor(context,R.color.red)
        if (G.isAnimationEnabled()) {
            val colorAnimation = ValueAnimator.ofObject(
                ArgbEvaluator(),
                red,
                borderColor
            )
            colorAnimation.duration = 200
            // Each frame applies the ARGB color interpolated between the two end colors.
            colorAnimation.addUpdateListener { animator -> card.setCardBackgroundColor(animator.animatedValue as Int) }
            colorAnimation.start()
        } else {
            card.setCardBackgroundColor(borderColor)
        }
    }
    /**
     * On each click, a shown error is first cleared, then the optional `click` callback runs.
     */
    fun initClickListener() {
        setOnClickListener { v: View? ->
            if (errorShown) {
                animateToNormal()
            }
            click?.invoke()
        }
    }


    /**
     * Replaces the title with `errorString` as plain text (not HTML) and clears the icon text. The
     * card goes from `borderColor` to red over 400 ms, or at once when animation is off. `mString`
     * is kept so `animateToNormal` can restore the title.
     */
    fun setError(errorString: String) {
        errorShown = true
        textViewTitle.text = ""
        textViewIcon.text = ""
        val myAnim = AnimationUtils.loadAnimation(mContext, R.anim.fade_in)
        textViewTitle.text = errorString
        textViewTitle.startAnimation(myAnim)
        val red = ContextCompat.getColor(context,R.color.red)
        if (G.isAnimationEnabled()) {
            val colorAnimation = ValueAnimator.ofObject(
                ArgbEvaluator(),
                borderColor,
                red
            )
            colorAnimation.duration = 400
            colorAnimation.addUpdateListener { animator -> card.setCardBackgroundColor(animator.animatedValue as Int) }
            colorAnimation.start()
        } else {
            card.setCardBackgroundColor(red)
        }
    }

    /**
     * Resolves the string resource and delegates to the `String` overload.
     */
    fun setError(errorStringId: Int) {
        val errorString: String = context.getString(errorStringId  )
        setError(errorString)
    }

    /**
     * Changes only the flag, not the view. If set to true, the next click runs `animateToNormal`
     * before `click`.
     */
    fun setErrorActive(active: Boolean) {
        errorShown = active
    }

    fun setSingleLine(singleLine: Boolean) {
        this.singleLine = singleLine
    }

    fun setText(string : String) {
        // Keeps the outline type's title in `borderColor`, matching `init`; other types use
        // `text_color`.
        textViewTitle.setTextColor(if (type == TYPE_OUTLINE) borderColor else text_color)
        // Stored so `animateToNormal` can restore this text after an error.
        mString = string
        textViewTitle.setText(Html.fromHtml(string.replace("\n", "<br>")))
    }

    fun setText(str : Spanned?) {
        // Spans are dropped: only the characters are passed on and parsed again as HTML. A null
        // argument becomes the text "null".
        setText(str.toString())
    }

    /**
     * Style codes 1 to 4 are private. Gray, bordered and outline are exposed through getters;
     * ripple has no accessor here.
     */
    companion object {
        private val TYPE_RIPPLE = 1
        private val TYPE_OUTLINE = 2
        val grayType: Int
            get() = TYPE_GRAY
        val borderedType: Int
            get() = TYPE_BORDERED
        private val TYPE_GRAY = 3
        private val TYPE_BORDERED = 4
        val outlineType: Int
            get() = TYPE_OUTLINE

        // The plain style: no outline, ripple, gray or border.
        val typeNormal get() = 0
        /**
         * Same value 0 as `typeNormal`; 0 matches none of the style branches in `init`.
         */
        val defaultStyle get() = 0
        fun defaultType() = 0
    }
}
