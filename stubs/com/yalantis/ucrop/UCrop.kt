// Stand-in for uCrop (com.yalantis.ucrop), which is not on the class path: only the members the app
// uses. UCrop.of(source, destination).start(activity) opens the crop screen (UCropActivity) for
// REQUEST_CROP; the crop screen returns the cropped image's Uri in its result Intent under
// EXTRA_OUTPUT_URI.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.net.Uri

class UCrop private constructor(source: Uri, destination: Uri) {
    private val cropIntent = Intent()
        .putExtra(EXTRA_INPUT_URI, source)
        .putExtra(EXTRA_OUTPUT_URI, destination)

    /** The width-to-height ratio of the crop (the centre of the image is kept). */
    fun withAspectRatio(x: Float, y: Float): UCrop {
        cropIntent.putExtra(EXTRA_ASPECT_RATIO_X, x).putExtra(EXTRA_ASPECT_RATIO_Y, y)
        return this
    }

    fun start(activity: Activity) {
        activity.startActivityForResult(cropIntent.setClass(activity, UCropActivity::class.java), REQUEST_CROP)
    }

    companion object {
        const val REQUEST_CROP = 69
        const val RESULT_ERROR = 96
        const val EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri"
        const val EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri"
        const val EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX"
        const val EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY"

        @JvmStatic
        fun of(source: Uri, destination: Uri): UCrop = UCrop(source, destination)

        @JvmStatic
        fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT_URI)
    }
}
