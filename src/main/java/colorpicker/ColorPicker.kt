/*
 * Shows a colour picker in an AlertDialog built from a Builder's settings. The Builder is held by
 * reference and its fields are only read when show runs. show lays the fixed COLORS palette out as
 * round swatches in a four-column grid, rings the swatch equal to initialColor, and wires each
 * swatch to the listener. The dialog closes on a pick when autoClose is set.
 */
package colorpicker

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.GridLayout

/**
 * A colour picker dialog: a grid of colour swatches, the starting colour ringed. Picking a swatch
 * reports it to the listener and closes the dialog. The alpha, brightness, hex, preview and
 * indicator options are accepted and kept; the swatches are all opaque.
 */
class ColorPicker private constructor(private val builder: Builder) {

    /**
     * Called with the chosen ARGB int on every swatch click, so with autoClose off it can fire
     * several times per dialog.
     */
    interface OnColorSelectedListener {
        fun onColorSelected(color: Int)
    }

    /**
     * Adds no members, so any implementation is passed to show as a plain OnColorSelectedListener.
     */
    interface ColorPickerListener : OnColorSelectedListener

    /**
     * Each setter returns the Builder through apply, so calls chain and build hands this same
     * instance to ColorPicker.
     */
    open class Builder(internal val context: Context) {
        internal var initialColor = Color.BLACK
        internal var alphaEnabled = false
        internal var brightnessEnabled = true
        internal var showIndicator = true
        internal var autoClose = true

        fun setInitialColor(color: Int) = apply { initialColor = color }
        fun enableBrightness(enable: Boolean) = apply { brightnessEnabled = enable }
        fun enableAlpha(enable: Boolean) = apply { alphaEnabled = enable }
        fun showIndicator(show: Boolean) = apply { showIndicator = show }
        fun enableAutoClose(autoClose: Boolean) = apply { this.autoClose = autoClose }
        fun build() = ColorPicker(this)
    }

    /** The same builder under the names the invoice settings use. */
    class ColorPickerBuilder(context: Context) : Builder(context) {
        internal var hexEnabled = false
        internal var previewEnabled = false

        /**
         * Inherited setters return Builder, not ColorPickerBuilder, so chain these subclass
         * setters before the inherited ones. setDefaultColor and setInitialColor write one field,
         * and the last call wins.
         */
        fun setDefaultColor(color: Int) = apply { initialColor = color }
        fun setAlphaEnabled(enable: Boolean) = apply { alphaEnabled = enable }
        fun setHexEnabled(enable: Boolean) = apply { hexEnabled = enable }
        fun setPreviewEnabled(enable: Boolean) = apply { previewEnabled = enable }
    }

    fun show(anchor: View, listener: OnColorSelectedListener) {
        val context = builder.context
        val grid = GridLayout(context).apply { columnCount = 4 }
        // Swatch size is 48dp in pixels. For example, density 2.0 gives 96 px, a ring of 96 / 12 =
        // 8 px and a margin of 96 / 6 = 16 px on each side.
        val size = (48 * context.resources.displayMetrics.density).toInt()
        // The dialog is created before the swatches so each click listener can capture it and
        // dismiss it.
        val dialog = AlertDialog.Builder(context).setView(grid).create()
        for (color in COLORS) {
            val swatch = View(context)
            swatch.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
                // Only an exact ARGB match gets the ring. The default Color.BLACK rings the first
                // swatch, and a colour outside the palette rings none.
                if (color == builder.initialColor) setStroke(size / 12, Color.GRAY)
            }
            swatch.setOnClickListener {
                listener.onColorSelected(color)
                // The listener runs before the dismiss, so it sees the dialog still showing.
                if (builder.autoClose) dialog.dismiss()
            }
            grid.addView(swatch, GridLayout.LayoutParams().apply {
                width = size
                height = size
                setMargins(size / 6, size / 6, size / 6, size / 6)
            })
        }
        dialog.show()
    }

    companion object {
        private val COLORS = intArrayOf(
            Color.BLACK, Color.DKGRAY, Color.GRAY, 0xFF0D47A1.toInt(), 0xFF1976D2.toInt(), 0xFF00838F.toInt(),
            0xFF2E7D32.toInt(), 0xFF558B2F.toInt(), 0xFFF9A825.toInt(), 0xFFEF6C00.toInt(), 0xFFC62828.toInt(),
            0xFFAD1457.toInt(), 0xFF6A1B9A.toInt(), 0xFF4E342E.toInt(), 0xFF37474F.toInt(), Color.WHITE
        )
    }
}
