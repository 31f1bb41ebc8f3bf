package ir.zallemex.supermarket.invoice.utils

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream

/**
 * Turns the mini invoice picture into ESC/POS bytes for a Bluetooth receipt printer.
 */
class BitmapPrinter {

    /** A black and white copy whose width is a multiple of 8 (one byte per 8 dots), or null for null. */
    fun getPrintableBitmap(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) return null
        val width = (bitmap.width + 7) / 8 * 8
        val out = Bitmap.createBitmap(width, bitmap.height, Bitmap.Config.ARGB_8888)
        for (y in 0 until bitmap.height) {
            for (x in 0 until width) {
                out.setPixel(x, y, if (x < bitmap.width && isDark(bitmap.getPixel(x, y))) Color.BLACK else Color.WHITE)
            }
        }
        return out
    }

    /** ESC @ then the picture as one "GS v 0" raster image, then a line feed; empty for null. */
    fun printImage(bitmap: Bitmap?): ByteArray {
        if (bitmap == null) return ByteArray(0)
        val bytesPerLine = (bitmap.width + 7) / 8
        val height = bitmap.height
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1B, 0x40))
        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00,
            (bytesPerLine and 0xFF).toByte(), (bytesPerLine shr 8 and 0xFF).toByte(),
            (height and 0xFF).toByte(), (height shr 8 and 0xFF).toByte()))
        for (y in 0 until height) {
            for (b in 0 until bytesPerLine) {
                var value = 0
                for (bit in 0 until 8) {
                    val x = b * 8 + bit
                    if (x < bitmap.width && isDark(bitmap.getPixel(x, y))) value = value or (0x80 shr bit)
                }
                out.write(value)
            }
        }
        out.write(0x0A)
        return out.toByteArray()
    }

    private fun isDark(pixel: Int): Boolean {
        if (Color.alpha(pixel) < 128) return false
        val luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
        return luminance < 128
    }
}
