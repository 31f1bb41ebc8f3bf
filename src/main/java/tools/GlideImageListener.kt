/*
 * Glide listener for one ImageView. On failure it clears the view's bitmap, and on success it
 * plays the apear animation.
 */
package tools

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.animation.AnimationUtils
import android.widget.ImageView
import app.adin.supermarket.R
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class GlideImageListener(
    private val img: ImageView,
    private val activity: Activity
) : RequestListener<Drawable> {

    /**
     * Returning false lets Glide go on with its own failure handling for the target.
     */
    override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        img.setImageBitmap(null)
        return false
    }

    /**
     * Returning false lets Glide set the loaded drawable into the view itself; this method only
     * adds the entry animation.
     */
    override fun onResourceReady(
        resource: Drawable?,
        model: Any,
        target: Target<Drawable>,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        img.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.apear))
        return false
    }
}
