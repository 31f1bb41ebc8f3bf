/*
 * Reads the current screen orientation from the context's resource configuration. isPortrait
 * compares that value with the portrait constant.
 */
package scanner

import android.content.Context
import android.content.res.Configuration

object OrientationUtils {
    /** The screen orientation: Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2). */
    @JvmStatic
    fun getOrientation(context: Context): Int = context.resources.configuration.orientation

    fun isPortrait(context: Context): Boolean = getOrientation(context) == Configuration.ORIENTATION_PORTRAIT
}
