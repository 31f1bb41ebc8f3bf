// Stand-in for uCrop (com.yalantis.ucrop), which is not on the class path: only the members the app
// uses. The crop screen returns the cropped image's Uri in its result Intent under EXTRA_OUTPUT_URI.
package com.yalantis.ucrop

import android.content.Intent
import android.net.Uri

class UCrop {
    companion object {
        const val REQUEST_CROP = 69
        const val EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri"

        @JvmStatic
        fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT_URI)
    }
}
