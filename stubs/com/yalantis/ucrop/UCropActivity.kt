// Stand-in for the crop screen of uCrop (com.yalantis.ucrop), which is not on the class path: no
// crop frame to drag; it keeps the centre of the image at the asked aspect ratio, writes it as a
// JPEG to the output Uri and returns that Uri (RESULT_OK), or RESULT_ERROR when the image cannot be
// read or written.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.FileOutputStream

class UCropActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source: Uri? = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)
        val output: Uri? = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI)
        try {
            var bitmap = contentResolver.openInputStream(source!!)!!.use { BitmapFactory.decodeStream(it) }!!
            val x = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f)
            val y = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f)
            if (x > 0 && y > 0) {
                val width = minOf(bitmap.width, (bitmap.height * x / y).toInt())
                val height = minOf(bitmap.height, (bitmap.width * y / x).toInt())
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.width - width) / 2, (bitmap.height - height) / 2, width, height)
            }
            FileOutputStream(output!!.path!!).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setResult(RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))
        } catch (e: Exception) {
            setResult(UCrop.RESULT_ERROR)
        }
        finish()
    }
}
