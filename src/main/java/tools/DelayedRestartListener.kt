/*
 * Makes an Animator loop by starting it again 1400 ms after each end. Animator.cancel also reaches
 * onAnimationEnd, so a cancelled animator restarts unless this listener is removed first.
 */
package tools

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Handler

class DelayedRestartListener : AnimatorListenerAdapter() {
    companion object {
        private fun restartAnimation(animation: Animator) {
            animation.start()
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        try {
            // Handler() binds to the calling thread's Looper and throws on a thread without one;
            // that throw is swallowed, and the loop then simply stops.
            val handler = Handler()
            handler.postDelayed(
                {
                    restartAnimation(
                        animation
                    )
                },
                1400
            )
        } catch (_: Exception) {
        }

    }
}
