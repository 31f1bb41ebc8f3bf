/*
 * Lets the user draw a signature and save it as SVG. The pen, eraser and color controls set the
 * SignaturePad's mode, color and stroke width, and the txtCircle indicator slides under whichever
 * tool is active. The chosen color lives only in cardViewColor's background, and the pen reads it
 * back from there. Saving writes the pad's SVG to the file at G.getSignPath() in a BackgroundTask.
 * The runnable records success in saveDone, which the completion block reads to report the result
 * and close the screen.
 */
package tools.signaturepad

import android.os.Bundle
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import app.adin.supermarket.R
import colorpicker.ColorPicker
import com.rey.material.widget.Slider
import ir.zallemex.supermarket.G
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import tools.AppUtils
import tools.BackgroundTask
import tools.ThemeManager
import tools.activity.ActivityRoot
import tools.signaturepad.views.SignaturePad

class ActivitySign : ActivityRoot() {
    lateinit var cardViewColor: CardView
    lateinit var signPad: SignaturePad
    lateinit var slider:com.rey.material.widget.Slider
    lateinit var txtEraser: TextView
    lateinit var txtColor: TextView
    lateinit var removeAll: CardView
    lateinit var txtPen: TextView
    lateinit var cardSave: CardView
    /**
     * Set by the background writer only after the whole SVG is written; read by the save
     * completion block.
     */
    private var saveDone = false
    /**
     * True until the first window focus, when views have been laid out and their x positions are
     * known.
     */
    private var firstFocus2 = true

    /**
     * Slides the indicator to the target's x over 400 ms with an overshoot; a null view throws.
     */
    fun animateView(view: View?) {
        val txtCircle = findViewById<View>(R.id.txtCircle)
        txtCircle.animate().translationX(view!!.x).setInterpolator(OvershootInterpolator()).setDuration(400).start()
    }

    fun saveSignature() {
        // Reset first so an earlier success cannot make a failed save look successful.
        saveDone = false
        val runnable = Runnable {
            try {
                val file = File(G.getSignPath())
                val fos = FileOutputStream(file)
                fos.use {
                    val writer = OutputStreamWriter(fos)
                    writer.write(signPad.signatureSvg)
                    // Closing the writer is what pushes its buffered characters into the file;
                    // without it the SVG could be left incomplete.
                    writer.close()
                    fos.flush()
                    fos.close()
                }
                saveDone = true
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        BackgroundTask(runnable, this).execute{
            if (saveDone)
                AppUtils.showMessage(getString(R.string.sign_save_succsesful)).also {finish()}
            else
                AppUtils.showMessage(getString(R.string.ic_error))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paint)
        setBindEnabled(false)
        val titleText = getString(R.string.sign_sample)
        setTitleText(titleText)
        cardViewColor = findViewById(R.id.cardViewColor)
        signPad = findViewById(R.id.signPad)
        slider = findViewById(R.id.slider)
        txtEraser = findViewById(R.id.txtEraser)
        txtColor = findViewById(R.id.txtColor)
        removeAll = findViewById(R.id.removeAll)
        txtPen = findViewById(R.id.txtPen)
        cardSave = findViewById(R.id.cardSave)
        removeAll.setOnClickListener { signPad.clear() }
        cardViewColor.setCardBackgroundColor(ContextCompat.getColor(this, R.color.textDark))
        // The initial stroke widths run from 2 to 7, and the slider starts at the matching value
        // 2.
        signPad.setMinWidth(2f)
        signPad.setMaxWidth(7f)
        signPad.setVelocityFilterWeight(.4f)
        slider.setValue(2f, false)
        txtColor.setTextColor(ContextCompat.getColor(this, R.color.bgLight))
        if (ThemeManager.isDarkTheme())
            signPad.setBackgroundColor(ContextCompat.getColor(this, R.color.silver))
        cardSave.setOnClickListener { saveSignature() }

        // Erasing paints white and disables the color card and width slider, so neither can change
        // until the pen is chosen again.
        txtEraser.setOnClickListener { view: View? ->
            signPad.setEarseMode(true)
            signPad.setPenColor(ContextCompat.getColor(this, R.color.white))
            cardViewColor.clearAnimation()
            animateView(txtEraser)
            cardViewColor.setEnabled(false)
            slider.setEnabled(false)
        }
        txtPen.setOnClickListener {
            // The pen color is read back from the card, the only place the chosen color is kept.
            signPad.setPenColor(cardViewColor!!.cardBackgroundColor.defaultColor)
            signPad.setEarseMode(false)
            animateView(txtPen)
            txtEraser.clearAnimation()
            cardViewColor.setEnabled(true)
            slider.setEnabled(true)
        }
        cardViewColor.setOnClickListener {
            ColorPicker.Builder(this)
                .setInitialColor(cardViewColor.cardBackgroundColor.defaultColor)
                .enableBrightness(true)
                .enableAlpha(true)
                .showIndicator(true)
                .build()
                .show(it, object : ColorPicker.OnColorSelectedListener {
                    override fun onColorSelected(color: Int) {
                        cardViewColor.setCardBackgroundColor(color)
                        signPad.setPenColor(color)
                        signPad.invalidate()
                        // Picks white or black label text against the new card color so the label
                        // stays readable.
                        if (AppUtils.isDarkColor(color))
                            txtColor.setTextColor(ContextCompat.getColor(this@ActivitySign,R.color.white))
                        else
                            txtColor.setTextColor(ContextCompat.getColor(this@ActivitySign,R.color.textBlack))
                    }
                })
        }
        slider.setOnPositionChangeListener { view: Slider, fromUser: Boolean, oldPos: Float, newPos: Float, oldValue: Int, newValue: Int ->
            run {
                // A width w gives strokes from w to 3w, so slider value 4 yields 4 to 12.
                val width = newValue
                signPad.setMinWidth(width.toFloat())
                signPad.setMaxWidth((width * 3).toFloat())
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Positions the indicator under the pen once, on first focus only.
        if (firstFocus2) {
            animateView(txtPen)
            firstFocus2 = false
        }
    }
}
