/*
 * Listener that swaps a TextView's text when its animation ends and then starts the next animation
 * on the same view. Animations.replaceText uses it between the shrink and the grow, so the new
 * text appears while the view is at zero size.
 */
package tools

import android.view.animation.Animation
import android.widget.TextView

class TextSwapListener(
    private val textView: TextView,
    private val text: String?,
    private val nextAnimation: Animation
) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        textView.text = text
        textView.startAnimation(nextAnimation)
    }

    override fun onAnimationRepeat(animation: Animation) {
    }
}
