/*
 * Lets the user draw a signature on a pad, choose pen color and width or switch to an eraser, and
 * save the drawing as a JPEG. onCreate binds the views and wires each control to a private handler
 * that gets the activity passed in. saveFile draws the pad into a bitmap in the first lambda of
 * MyAsynTaskNew, crops it with trimBitmap, scales it to 1000 by 1000 and writes it to
 * G.getSignPath(). The second lambda reads the shared saved flag to report the result. A circle
 * view slides under whichever of pen or eraser is active.
 */
package tools.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.OvershootInterpolator
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import app.adin.supermarket.R
import colorpicker.ColorPicker
import com.rey.material.widget.Slider
import ir.zallemex.supermarket.G
import java.io.File
import java.io.FileOutputStream
import tools.AppUtils
import tools.MyAsynTaskNew
import tools.signaturepad.views.SignaturePad as PaintView
import android.widget.TextView

class ActivityPaint : ActivityRoot() {
    /**
     * The card's background color holds the current pen color; onPenClick and the color picker
     * read it back from here.
     */
    lateinit var cardViewColor: CardView
    lateinit var removeAll: CardView
    lateinit var paintView: PaintView
    lateinit var slider: Slider
    lateinit var txtColor: TextView
    lateinit var txtPen: TextView
    lateinit var txtEraser: TextView
    lateinit var cardSave: CardView
    /**
     * Written by the first lambda of MyAsynTaskNew in saveFile and read by its second lambda to
     * decide between success and error.
     */
    var saved = false
    /**
     * Keeps the circle from being moved to the pen on every focus change; only the first one after
     * creation does it.
     */
    private var pendingInitialAnimation = true
    private fun onClearClick(paint: ActivityPaint, view: View) {
        paint.paintView.clear()
    }

    private fun onSaveClick(paint: ActivityPaint, view: View) {
        paint.saveFile()
    }

    private fun onEraserClick(paint: ActivityPaint, view: View) {
        // The eraser uses a fixed width of 60 regardless of the slider, so the color card and
        // slider are disabled while it is active.
        paint.paintView.setPenWidth(60)
        paint.paintView.setEarseMode(true)
        paint.cardViewColor.clearAnimation()
        paint.animateView(paint.txtEraser)
        paint.cardViewColor.isEnabled = false
        paint.slider.isEnabled = false
    }

    private fun onPenClick(paint: ActivityPaint, view: View) {
        // Switching back to pen must restore what the eraser overwrote: color comes from the card
        // and width from the slider's current value.
        paint.paintView.setPenColor(paint.cardViewColor.cardBackgroundColor.defaultColor)
        paint.paintView.setPenWidth(paint.slider.value)
        paint.paintView.setEarseMode(false)
        paint.animateView(paint.txtPen)
        paint.txtEraser.clearAnimation()
        paint.cardViewColor.isEnabled = true
        paint.slider.isEnabled = true
    }

    private fun onColorClick(paint: ActivityPaint, view: View) {
        // The picker opens on the current card color; alpha is enabled, so a translucent pen color
        // can be chosen.
        ColorPicker.Builder(paint).setInitialColor(paint.cardViewColor.cardBackgroundColor.defaultColor)
            .enableAlpha(true).enableBrightness(true)
            .enableAutoClose(true).build().show(view, object : ColorPicker.OnColorSelectedListener {
                override fun onColorSelected(color: Int) {
                    paint.cardViewColor.setCardBackgroundColor(color)
                    paint.paintView.setPenColor(color)
                    paint.paintView.invalidate()
                    // The label switches to white on dark colors and to dark text on light ones,
                    // so it stays readable over the card.
                    if (AppUtils.isDarkColor(color)) {
                        paint.txtColor.setTextColor(
                            ContextCompat.getColor(
                                paint,
                                R.color.white
                            )
                        )
                    } else {
                        paint.txtColor.setTextColor(
                            ContextCompat.getColor(
                                paint,
                                R.color.textBlack
                            )
                        )
                    }
                }
            })
    }

    private fun onPenWidthChanged(paint: ActivityPaint, slider: Slider, fromUser: Boolean, oldPos: Float, newPos: Float, oldValue: Int, newValue: Int) {
        // Only the slider's integer value is used; the float positions and the previous value are
        // ignored.
        paint.paintView.setPenWidth(newValue)
        paint.paintView.invalidate()
    }


    fun saveFile() {
        paintView.buildDrawingCache()
        // Cleared before the task starts so a true left from an earlier save cannot report success
        // for this one.
        saved = false
        MyAsynTaskNew({
            // The bitmap matches the pad's current on-screen size; ARGB_8888 keeps alpha, which
            // trimBitmap needs to find the empty border.
            var bitmap = Bitmap.createBitmap(
                paintView.width,
                paintView.height, Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            canvas.scale(1f, 1f)
            canvas.save()
            paintView.draw(canvas)
            // The crop is stretched to 1000 by 1000 without keeping its aspect ratio, e.g. a 400
            // by 100 crop is widened 2.5 times and heightened 10 times.
            bitmap= trimBitmap(bitmap)
            bitmap= Bitmap.createScaledBitmap(bitmap,1000,1000,false)
            val file =  File(G.getSignPath())
            file.parentFile.mkdirs()
            try {
                val out = FileOutputStream(file)
                // JPEG keeps no alpha channel; quality is 80 on a 0 to 100 scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                out.close()
                saved = true
            } catch (e: Exception) {
                saved = false
            }
        }, {
            if (saved) {
                AppUtils.showMessage(getString(R.string.sign_save_succsesful))
                finish()
            } else{
                AppUtils.showMessage(getString(R.string.ic_error))
            }
        })
    }
    fun animateView(view: View?) {
        // Slides the txtCircle view horizontally to the given view's x with a slight overshoot;
        // the view must be non-null and already laid out.
        findViewById<View>(R.id.txtCircle).animate()
            .translationX(view!!.x)
            .setInterpolator(OvershootInterpolator())
            .setDuration(400)
            .start()
    }
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paint)
        setBindEnabled(false)
        val title = getString(R.string.sign_sample)
        titleText = title
        cardViewColor = findViewById(R.id.cardViewColor)
        paintView = findViewById(R.id.signPad)
        slider = findViewById(R.id.slider)
        txtEraser = findViewById(R.id.txtEraser)
        txtColor = findViewById(R.id.txtColor)
        removeAll = findViewById(R.id.removeAll)
        txtPen = findViewById(R.id.txtPen)
        cardSave = findViewById(R.id.cardSave)
        removeAll.setOnClickListener { onClearClick(this, it) }
        // Initial pen color shown on the card before the user picks one.
        cardViewColor.setCardBackgroundColor(ContextCompat.getColor(this, R.color.textDark))
        cardSave.setOnClickListener { onSaveClick(this, it) }
        txtEraser.setOnClickListener { onEraserClick(this, it) }
        txtPen.setOnClickListener { onPenClick(this, it) }
        cardViewColor.setOnClickListener { onColorClick(this, it) }
        // Every slider move updates the pad's width and redraws it.
        slider.setOnPositionChangeListener { slider, fromUser, oldPos, newPos, oldValue, newValue ->
            onPenWidthChanged(this, slider, fromUser, oldPos, newPos, oldValue, newValue)
        }
    }
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus arrives after layout, so txtPen already has its x when the circle is first moved
        // under it.
        if (pendingInitialAnimation) {
            animateView(txtPen)
            pendingInitialAnimation = false
        }
    }

    companion object {
        /**
         * Returns the smallest sub-bitmap holding every pixel that is not exactly
         * Color.TRANSPARENT, by scanning columns in from left and right and rows in from top and
         * bottom. A fully transparent input keeps all four bounds at 0 and yields a 1 by 1 bitmap
         * at the top-left corner.
         */
        fun trimBitmap(bmp: Bitmap): Bitmap {
            val imgHeight = bmp.height
            val imgWidth = bmp.width

            //TRIM WIDTH - LEFT
            var startWidth = -1
            // Example: strokes covering columns 10 through 89 give startWidth 10 here and endWidth
            // 89 below.
            var x = 0
            while (x < imgWidth && startWidth == -1) {
                for (row in 0 until imgHeight) {
                    if (bmp.getPixel(x, row) != Color.TRANSPARENT) {
                        startWidth = x
                        break
                    }
                }
                x++
            }

            if (startWidth < 0) startWidth = 0
            //TRIM WIDTH - RIGHT
            var endWidth = 0
            x = imgWidth - 1
            // Zero doubles as "not found", so a hit at column 0 does not stop the loop, but
            // endWidth still ends as 0.
            while (x >= 0 && endWidth == 0) {
                for (row in 0 until imgHeight) {
                    if (bmp.getPixel(x, row) != Color.TRANSPARENT) {
                        endWidth = x
                        break
                    }
                }
                x--
            }

            //TRIM HEIGHT - TOP
            var startHeight = -1
            var y = 0
            while (y < imgHeight && startHeight == -1) {
                for (col in 0 until imgWidth) {
                    if (bmp.getPixel(col, y) != Color.TRANSPARENT) {
                        startHeight = y
                        break
                    }
                }
                y++
            }

            if (startHeight < 0) startHeight = 0
            //TRIM HEIGHT - BOTTOM
            var endHeight = 0
            y = imgHeight - 1
            // Same as the right-edge scan: 0 means nothing found yet, and a hit in row 0 leaves it
            // at 0.
            while (y >= 0 && endHeight == 0) {
                for (col in 0 until imgWidth) {
                    if (bmp.getPixel(col, y) != Color.TRANSPARENT) {
                        endHeight = y
                        break
                    }
                }
                y--
            }
            // Width and height are end minus start plus one, so the example above yields a width of 80.
            return Bitmap.createBitmap(
                    bmp,
                    startWidth,
                    startHeight,
                    endWidth - startWidth + 1,
                    endHeight - startHeight + 1
            )
        }
    }
}
