/*
 * A bar view built on ButtonBar that paints its background band into an offscreen bitmap and
 * erases a rounded hole around a floating round card button in the middle. An integer attribute
 * picks one of three layouts. setupViews builds the child views for the chosen layout.
 * onSizeChanged allocates the bitmap and its canvas, onMeasure derives the height from
 * circleRadius, and onDraw paints the band, clears the cutout and copies the bitmap onto the
 * screen. Clicking the card runs a MyAsynTaskNew2 with a spinner in place of the text, and
 * setError and restoreCenterText widen or shrink the card while fading its colour.
 */
package tools.custom_views

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Html
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import app.adin.supermarket.R

import com.github.ybq.android.spinkit.SpinKitView

import de.hdodenhof.circleimageview.CircleImageView

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.ResourceIds

import loading.ThreeBounceAnimation

import tools.AppUtils
import tools.MyAsynTaskNew2

class BottomView(context: Context, attrs: AttributeSet?) : ButtonBar(context, attrs) {
    //Paint objects for drawing contents  محل ایجاد منحنی
    private var displayDensity : Float = 0.toFloat()
    /**
     * Radius of the centre card in pixels, taken from dimens per mode. Outside the default mode,
     * onRadiusUpdate overwrites it on every animation frame, so the measured height, the cutout
     * and the card size all follow it.
     */
    private var circleRadius : Float = 0.toFloat()
    /**
     * Gap between the card and the band; every cutout reaches this far beyond circleRadius.
     */
    private var borderWidth : Float = 0.toFloat()
    private lateinit var bgPaint: Paint
    private lateinit var centerCirclePaint: Paint
    /**
     * Drawing with the CLEAR transfer mode makes the covered bitmap pixels transparent, which is
     * how the hole behind the card is punched.
     */
    private lateinit var eraserPaint: Paint
    /**
     * Stays 0, which is transparent, unless the background set at inflation is a ColorDrawable.
     */
    private var backgroundColor : Int = 0
    private var modeDefault = 0
    private var modeIcons = 1
    private var modeBottom = 2
    /**
     * Read from attribute index 2 in init; setupViews and onMeasure test each of the three values,
     * while onDraw handles modeIcons in its final else branch.
     */
    private var mode = -1
    var attentionColor = 0
    /**
     * Vertical offset of the band, recomputed per mode in both onMeasure and onDraw with slightly
     * different formulas.
     */
    var aditialHeight = 0
    /**
     * Pixels added to the card width beyond its diameter; the cutout grows by half of it on each
     * side, using integer division, so 51 adds 25.
     */
    var extraWidth = 0
    /**
     * True from setError until restoreCenterText; it keeps the saved text from being overwritten
     * and stops onDraw from resetting the text size.
     */
    var errorActive = false
    /**
     * Checked only in the modeIcons branch of onDraw, where it skips the cutout and moves the
     * title.
     */
    var hideCenterBtn = false
    var lastCenterBtnText = ""

    /**
     * Attribute index 0, or empty when the attribute is absent.
     */
    private var centerText = ""

    /**
     * Offscreen target created in onSizeChanged. onDraw paints into it through the canvas field,
     * not the canvas it is handed. The default and bottom branches assume it already exists.
     */
    private lateinit var bitmap: Bitmap
    private lateinit var canvas: Canvas

    lateinit var img: CircleImageView
    lateinit var cardView: CardView
    lateinit var txtCenter: TextView
    lateinit var txtRight: TextView
    lateinit var txtHelp: TextView
    lateinit var txtTitleBottom: TextView
    lateinit var waitIndicator: SpinKitView
    private lateinit var activity: Activity

    init {
        // The context must be an Activity; showCenterTextAsync needs it for runOnUiThread.
        activity = context as Activity
        val styledAttrs = context.obtainStyledAttributes(attrs, ResourceIds.customLayoutNew)
        // The mode must be read before setupViews, because every sizing choice there branches on
        // it.
        mode = styledAttrs.getInteger(2, modeDefault)
        centerText = styledAttrs.getString(0) ?: ""
        styledAttrs.recycle()

        setupViews()
    }

    private fun setupViews() {
        attentionColor = ContextCompat.getColor(context, R.color.colorAttention)
        // Must run before setBackgroundColor(TRANSPARENT) below, or the band colour would be lost.
        val background = background
        if (background is ColorDrawable) {
            backgroundColor = background.color
        }
        if (mode==modeDefault) {
            circleRadius = context.resources.getDimension(R.dimen._16sdp)
            borderWidth = context.resources.getDimension(R.dimen._3sdp)
        }else if (mode==modeIcons){
            circleRadius = context.resources.getDimension(R.dimen._22sdp)
            borderWidth = context.resources.getDimension(R.dimen._5sdp)
            val fontSize= AppUtils.instance.getDimensionDp(R.dimen._16sdp)
            // txtRight, txtHelp and txtTitleBottom are created only in modeIcons, so anything
            // touching them, such as setBottomTitle or bottomTitle, needs that mode.
            txtRight=TextView(context).apply {
                id = R.id.txtRight
                setTextColor(attentionColor)
                tag="icon"
                text=context.getString(R.string.ic_lin_menu)
                gravity= Gravity.CENTER
                setTextSize(fontSize)
            }
            txtHelp=TextView(context).apply {
                id = R.id.txtHelp
                setTextColor(attentionColor)
                tag="icon"
                text=context.getString(R.string.ic_lin_help)
                gravity= Gravity.CENTER
                setTextSize(fontSize)
            }
            txtTitleBottom = TextView(context).apply {
                id = R.id.txtTitleBottom
                setTextColor(ContextCompat.getColor(context,R.color.textAlwaysWhite))
                gravity= Gravity.CENTER
            }
            addView(txtRight)
            addView(txtHelp)
            addView(txtTitleBottom)
            // The icon cells are squares with the card's diameter as their side; radius 30 px
            // gives 60×60.
            txtRight.layoutParams=LinearLayout.LayoutParams((circleRadius * 2).toInt(), (circleRadius * 2).toInt())
            txtHelp.layoutParams=LinearLayout.LayoutParams((circleRadius * 2).toInt(), (circleRadius * 2).toInt())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                txtHelp.setForeground(AppCompatResources.getDrawable(context, R.drawable.ripple))
                txtRight.setForeground(AppCompatResources.getDrawable(context, R.drawable.ripple))
            }
        }
        else if (mode==modeBottom){
            circleRadius = context.resources.getDimension(R.dimen._22sdp)
            borderWidth = context.resources.getDimension(R.dimen._5sdp)
            gravity=Gravity.BOTTOM
        }
        // The view's own background stays transparent; the band is drawn only through the bitmap.
        setBackgroundColor(Color.TRANSPARENT)
        displayDensity = resources.displayMetrics.density

        // Initialize the Paint objects
        bgPaint = Paint().apply {
            isAntiAlias = true
            color = backgroundColor
        }

        centerCirclePaint = Paint().apply {
            isAntiAlias = true
            color = attentionColor
        }

        eraserPaint = Paint().apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            isAntiAlias = true
        }

        img= CircleImageView(context)
        img.setBorderColor(attentionColor)
        img.setBorderWidth(1)
        img.setId(R.id.imgFab)
        cardView=CardView(context)
        txtCenter= TextView(context).apply {
            tag="icon"
            typeface = G.fontIcon
            text=context.getString(R.string.ic_circular_progress)
            setTextColor(ContextCompat.getColor(context,R.color.colorPrimaryDark))
            id=R.id.txtFab
            gravity= Gravity.CENTER
            // centerText replaces the icon string assigned a few lines above.
            setText(centerText)
        }
        // Hidden until showWaitIndicator swaps it in for txtCenter.
        waitIndicator= SpinKitView(context).apply {
            setColor(ContextCompat.getColor(context,R.color.colorPrimaryDark))
            visibility = View.GONE
            setIndeterminateDrawable(ThreeBounceAnimation())
        }
        cardView.setCardBackgroundColor(attentionColor)
        cardView.radius=circleRadius
        cardView.cardElevation=10f
        cardView.id=R.id.fab
        addView(cardView)
        val relativeLayout= RelativeLayout(context)
        cardView.addView(relativeLayout)
        relativeLayout.gravity = Gravity.CENTER
        relativeLayout.addView(txtCenter)
        relativeLayout.addView(waitIndicator)
        // Inside the card, the RelativeLayout stacks the text, the spinner and the image in this
        // order.
        relativeLayout.addView(img)
        cardView.foreground=(AppCompatResources.getDrawable(context, R.drawable.ripple))
        // The spinner is a square with circleRadius as its side, half the card's diameter.
        waitIndicator.layoutParams=RelativeLayout.LayoutParams(circleRadius.toInt(),circleRadius.toInt())
        // With cardView.radius equal to circleRadius, a 2r square card renders as a full circle.
        cardView.layoutParams=LinearLayout.LayoutParams((circleRadius*2).toInt(),(circleRadius*2).toInt())
    }

    /**
     * Runs on each frame of expand. In the default mode only the card grows and the band geometry
     * stays fixed. In the other modes circleRadius changes too, so the cutout grows with the card;
     * a value of 12.5 gives a 25×25 card.
     */
    private fun onRadiusUpdate(bottomView: BottomView, animator: ValueAnimator) {
        val radius = animator.animatedValue as Float
        if (mode!=modeDefault){
            bottomView.circleRadius = radius
        }

        val size = (2 * radius).toInt()
        val layoutParams = LinearLayout.LayoutParams(size, size)
        cardView.layoutParams = layoutParams
        cardView.radius = radius
        bottomView.invalidate()
    }

    /**
     * Card width is the diameter plus the animated extra: radius 30 and extra 80 give a 140×60
     * card. The invalidate redraws the widened cutout.
     */
    private fun onExtraWidthUpdate(bottomView: BottomView, animator: ValueAnimator) {
        val extraWidth = animator.animatedValue as Int
        bottomView.extraWidth = extraWidth
        val layoutParams = LinearLayout.LayoutParams((circleRadius*2).toInt()+extraWidth, (circleRadius*2).toInt())
        cardView.layoutParams = layoutParams
        bottomView.invalidate()
    }

    /**
     * Animates the card radius from 0 to circleRadius. The overshoot interpolator briefly passes
     * the target.
     */
    fun expand() {
        this.visibility = View.VISIBLE
        // A disabled card is left in its current visibility.
        if (cardView.isEnabled) cardView.visibility=View.VISIBLE

        // The target is captured here, before modeIcons zeroes circleRadius below; reversing these
        // steps would animate from 0 to 0.
        val radiusAnimator = ValueAnimator.ofFloat(0f, circleRadius)
        radiusAnimator.interpolator = OvershootInterpolator()
        radiusAnimator.duration = 300

        if (mode==modeIcons) {
            radiusAnimator.startDelay = 140
            circleRadius=0f
            cardView.layoutParams=LinearLayout.LayoutParams(0,0)
        }
        radiusAnimator.addUpdateListener { animator -> onRadiusUpdate(this, animator) }

        radiusAnimator.start()
    }
    /**
     * Starts from the current extraWidth, so passing 0 shrinks the card back to a plain circle.
     */
    fun animateWidth(width : Int){
        this.visibility = View.VISIBLE

        val widthAnimator = ValueAnimator.ofInt(extraWidth, width)
        widthAnimator.interpolator = AccelerateDecelerateInterpolator()
        widthAnimator.duration = 300
        widthAnimator.addUpdateListener { animator -> onExtraWidthUpdate(this, animator) }

        widthAnimator.start()
    }
    fun setBottomTitle(title : String){
        txtTitleBottom.text= Html.fromHtml(title)
    }
    /**
     * Undoes setError: restores the icon font, size and saved text, shrinks the width to 0 and
     * fades the colour from red back to attentionColor.
     */
    fun restoreCenterText(){
        errorActive=false
        val animFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in)
        txtCenter.typeface = G.fontIcon
        txtCenter.setTextSize(AppUtils.instance.getDimensionDp(R.dimen._17sdp))
        txtCenter.text = lastCenterBtnText
        animateWidth(0)
        val color = ContextCompat.getColor(context,R.color.red)
        // With animations off, the colour is set at once.
        if (G.isRunAnimations) {
            val colorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), color, attentionColor).apply {
                duration = 300
                addUpdateListener { animation ->
                    cardView.setCardBackgroundColor(animation.animatedValue as Int)
                }
            }
            colorAnimator.start()
        }else
            cardView.setCardBackgroundColor(attentionColor)
    }
    override fun onDraw(canvas: Canvas) {//متد پایه برای رسام کاناس
        super.onDraw(canvas)
        // Move center circle to the center
        cardView.x = (width / 2) - (cardView.width / 2.toFloat())
        if(mode==modeBottom){
            //draw bg
            aditialHeight=(circleRadius+ circleRadius+2).toInt()
            this.canvas.drawRect(0f, height.toFloat(),
                width.toFloat(), borderWidth, bgPaint)
            if (!errorActive) txtCenter.setTextSize(AppUtils.instance.getDimensionDp(R.dimen._17sdp))
            cardView.y=(0f)

            // Cut out the area behind the center button
            val rect = RectF(((-extraWidth/2+width / 2.toFloat() - circleRadius)- borderWidth), -borderWidth,
                (extraWidth/2+width / 2.toFloat() + circleRadius+ borderWidth),
                (circleRadius * 2 )+ (borderWidth ))
            this.canvas.drawRoundRect(rect, circleRadius+ borderWidth,
                circleRadius+ borderWidth, eraserPaint)
        }else if(mode==modeDefault){
            //draw bg
            aditialHeight=(circleRadius+2).toInt()
            this.canvas.drawRect(circleRadius+ borderWidth, circleRadius+ borderWidth+aditialHeight,
                (width - (circleRadius + borderWidth)), aditialHeight.toFloat(), bgPaint)
            this.canvas.drawCircle(circleRadius+ borderWidth, circleRadius+ borderWidth+aditialHeight,circleRadius+ borderWidth,bgPaint)
            this.canvas.drawCircle(width.toFloat()-(circleRadius+ borderWidth), circleRadius+ borderWidth+aditialHeight,circleRadius+ borderWidth,bgPaint)
            txtCenter.setTextSize(AppUtils.instance.getDimensionDp(R.dimen._12sdp))
            // Cut out a circle behind the center button
            this.canvas.drawCircle(
                width / 2.toFloat(),
                (aditialHeight).toFloat(),
                circleRadius + borderWidth, eraserPaint
            )
        }else {
            // modeIcons reaches here before onSizeChanged has created the canvas, so it skips the
            // frame.
            if (!this::canvas.isInitialized) return
            aditialHeight=(circleRadius+ txtTitleBottom.height+2).toInt()
            this.canvas.drawRect(0f, aditialHeight + circleRadius + borderWidth,
                width.toFloat(), circleRadius, bgPaint)
            if (!errorActive) txtCenter.setTextSize(AppUtils.instance.getDimensionDp(R.dimen._17sdp))
            txtTitleBottom.x=(width / 2) - (txtTitleBottom.width / 2.toFloat())
            // Help icon at the left edge and menu icon at the right, both just below the top of
            // the circle.
            txtHelp.x=0f
            txtHelp.y=circleRadius
            txtRight.x=width.toFloat()-txtRight.width
            txtRight.y=circleRadius
            cardView.y=(0f)

            // Cut out the area behind the center button
            if (!hideCenterBtn) {
                txtTitleBottom.y = (height - txtTitleBottom.height).toFloat()
                val rect = RectF(
                    ((-extraWidth / 2 + width / 2.toFloat() - circleRadius) - borderWidth),
                    0f,
                    (extraWidth / 2 + width / 2.toFloat() + circleRadius + borderWidth),
                    (-txtTitleBottom.height + (aditialHeight) + circleRadius + borderWidth)
                )
                this.canvas.drawRoundRect(
                    rect, circleRadius + borderWidth,
                    circleRadius + borderWidth, eraserPaint
                )
            }else{
                // With no cutout, the title is lifted about halfway up the band.
                txtTitleBottom.y = ((height) + (txtTitleBottom.height)/4).toFloat()-((circleRadius+borderWidth+(aditialHeight))/2)
            }
        }
        // Draw to canvas
        canvas.drawBitmap(bitmap, 0f, 0f, null)
    }

    override fun onMeasure(width: Int, height: Int) {
        super.onMeasure(width, height)
        // Calculate the height for the current mode
        if (mode==modeDefault) {
            // Height is r + aditialHeight + border + 1. In this mode, r 30 and border 5 give 31 +
            // 36 = 67.
            aditialHeight = (circleRadius + 1).toInt()
        }else if (mode==modeIcons){
            // txtTitleBottom.height is 0 until the title has been laid out once, so the first
            // measure leaves it out.
            aditialHeight = (circleRadius + txtTitleBottom.height + 1).toInt()
        }
        else if (mode==modeBottom){
            // With r 30 and border 5 this gives 2r + 2·border + 2 = 72.
            aditialHeight = (circleRadius + borderWidth + 1).toInt()
        }
        val measuredHeight = (circleRadius + aditialHeight + borderWidth + 1).toInt()
        setMeasuredDimension(width, measuredHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The bitmap is rebuilt only for a positive size that differs from the old one.
        if (w > 0 && h > 0 && (w != oldw || h != oldh)) {
            // A new bitmap with new height and width should be constructed only if required
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.TRANSPARENT)
            // Canvas is the ink-paper with pencils on the floor; pencils being paint objects
            canvas = Canvas(bitmap)
        }
        // The canvas is rewrapped whenever a bitmap exists, including on an unchanged size.
        if (::bitmap.isInitialized)
            canvas = Canvas(bitmap)
        super.onSizeChanged(w, h, oldw, oldh)
    }
    /**
     * Reverses showWaitIndicator: the text fades in and the spinner fades out and leaves the
     * layout.
     */
    private fun showCenterText(bottomView: BottomView) {
        val animFadeIn = AnimationUtils.loadAnimation(bottomView.context, R.anim.fade_in)
        val animFadeOut = AnimationUtils.loadAnimation(bottomView.context, R.anim.fade_out)
        bottomView.txtCenter.startAnimation(animFadeIn)
        bottomView.txtCenter.visibility = View.VISIBLE
        bottomView.waitIndicator.startAnimation(animFadeOut)
        bottomView.waitIndicator.visibility = View.GONE
    }
    fun showCenterTextAsync() {
        // runOnUiThread runs at once on the UI thread and otherwise posts, so the task's finish
        // callback can call this from any thread.
        activity.runOnUiThread {
            showCenterText(this)
        }
    }
    /**
     * Also disables the view; expand does not re-enable it.
     */
    fun hide() {
        this.visibility = View.GONE
        this.isEnabled = false
    }
    /**
     * Each call replaces the card's click listener. The default mode never gets one.
     */
    fun setOnCenterClick(asynTaskNew2: MyAsynTaskNew2) {
        // No center click handler in the default mode
        if (mode == modeDefault) {
            return
        }
        cardView.setOnClickListener { v: View? ->
            if (asynTaskNew2.isStarted()) return@setOnClickListener
            asynTaskNew2.setFinishWork {
                showCenterTextAsync()
            }
            showWaitIndicator()
            asynTaskNew2.start()

            // The saved text is restored while the spinner is showing; it becomes visible when the
            // finish callback fades txtCenter back in.
            if (errorActive)
                restoreCenterText()

        }
    }
    // Other names callers use for setOnCenterClick.
    fun setOnClickTask(task: MyAsynTaskNew2) = setOnCenterClick(task)
    fun setClickTask(task: MyAsynTaskNew2) = setOnCenterClick(task)
    fun setSaveTask(task: MyAsynTaskNew2) = setOnCenterClick(task)
    fun setTask(task: MyAsynTaskNew2) = setOnCenterClick(task)
    fun setAction(task: MyAsynTaskNew2) = setOnCenterClick(task)
    fun runTask(task: MyAsynTaskNew2) = setOnCenterClick(task)
    fun start(task: MyAsynTaskNew2) = setOnCenterClick(task)

    /** Brings the centre button back from an error to its normal state. */
    fun reset() = restoreCenterText()

    /**
     * A property setter would compile to setBottomTitle(String) and clash with the function above,
     * so its JVM name is changed.
     */
    @set:JvmName("setBottomTitleValue")
    var bottomTitle: String
        get() = txtTitleBottom.text.toString()
        set(value) = setBottomTitle(value)

    /**
     * The text leaves the layout rather than just hiding, so the spinner takes its place.
     */
    fun showWaitIndicator() {
        val animFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in)
        txtCenter.visibility = View.GONE
        waitIndicator.startAnimation(animFadeIn)
        waitIndicator.visibility = View.VISIBLE
    }
    fun setError(errToShow: String) {
        // Saves the current text for restoreCenterText; a second call while an error is shown
        // keeps the text saved before the first error.
        if (!errorActive) lastCenterBtnText = txtCenter.text.toString()
        errorActive = true
        waitIndicator.visibility = View.GONE
        // Switches to a text font at 11sdp; while errorActive holds, the bottom and icons branches
        // of onDraw keep it instead of resetting to 17sdp.
        txtCenter.typeface = G.fontIranL
        txtCenter.setTextSize(AppUtils.instance.getDimensionDp(R.dimen._11sdp))
        txtCenter.text = ""
        val animFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in)
        txtCenter.text = errToShow
        txtCenter.startAnimation(animFadeIn)
        // A 0 spec is UNSPECIFIED, so measuredWidth is the text's natural width. The card widens
        // by that much: 120 px of text and radius 30 give a card 180 wide.
        txtCenter.measure(0,0)
        animateWidth(txtCenter.measuredWidth)
        val color = ContextCompat.getColor(context,R.color.red)
        if (G.isRunAnimations) {
            val colorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), attentionColor, color).apply {
                duration = 300
                addUpdateListener { animation ->
                    cardView.setCardBackgroundColor(animation.animatedValue as Int)
                }
            }
            colorAnimator.start()
        }
        else
            cardView.setCardBackgroundColor(color)
    }

    /**
     * Resolves a string resource id and shows it through the String overload.
     */
    fun setError(errToShow: Int) {
        val strRes = context.getString(errToShow)
        setError(strRes)
    }
}
