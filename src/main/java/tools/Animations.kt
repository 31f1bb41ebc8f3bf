/*
 * Runs view animations: one-shot rotate, scale and shake tweens, a spinning loading glyph, a text
 * change that shrinks, swaps and grows, and a looping three-stage bounce. replaceText chains two
 * scale tweens through TextSwapListener. playBounceSequence builds an AnimatorSet, and
 * DelayedRestartListener starts that set again after every end.
 */
package tools

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.widget.TextView
import app.adin.supermarket.R
import ir.zallemex.supermarket.G

object Animations {
    /**
     * Returns the object itself, so callers that write Animations.instance reach the same
     * singleton.
     */
    val instance: Animations get() = this

    /**
     * Turns the view about its centre from start to end degrees in 400 ms. fillAfter keeps the
     * final angle drawn after the tween ends.
     */
    fun rotate(view: View, start: Float, end: Float) {
        val anim = RotateAnimation(
            start, end,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        anim.duration = 400
        anim.fillAfter = true
        view.startAnimation(anim)
    }

    /**
     * Scales both axes together about the centre, after waiting delay ms. fillAfter keeps the end
     * size, so to = 0 leaves the view drawn at zero size.
     */
    fun scale(view: View, from: Float, to: Float, delay: Long = 0) {
        val anim = ScaleAnimation(
            from, to,
            from, to,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        anim.fillAfter = true
        anim.duration = 400
        anim.startOffset = delay
        view.startAnimation(anim)
    }

    fun shake(activity: Activity?, view: View) {
        val shake = AnimationUtils.loadAnimation(activity, R.anim.shake)

        view.startAnimation(shake)
    }

    fun playBounceSequence(activity: Activity, target: View?): AnimatorSet {
        // j is the _120sdp dimension divided by screen density and truncated. For example, 240 px
        // at density 2 gives 120, which is then used directly as x and y values.
        val j = (activity.resources.getDimension(R.dimen._120sdp)
                / activity.resources.displayMetrics.density).toInt()

        val mMoveUpLeft = ObjectAnimator.ofFloat(target, "x", 0f, (-j / 4).toFloat())
        val mMoveDown = ObjectAnimator.ofFloat(target, "y", 0f, (j / 4).toFloat())
        val mMoveUpRight = ObjectAnimator.ofFloat(target, "x", (-j / 4).toFloat(), j.toFloat())
        val mMoveToBottom = ObjectAnimator.ofFloat(target, "y", (j / 4).toFloat(), j.toFloat())
        val mMoveLeft = ObjectAnimator.ofFloat(target, "x", (-j).toFloat(), 0f)
        val mMoveToTop = ObjectAnimator.ofFloat(target, "y", j.toFloat(), 0f)

        mMoveUpLeft.interpolator = OvershootInterpolator()
        mMoveDown.interpolator = OvershootInterpolator()
        mMoveLeft.interpolator = OvershootInterpolator()
        mMoveToTop.interpolator = OvershootInterpolator()

        // Each play/with pair runs together. Stage one starts 500 ms after start() and each later
        // stage follows the one before it. The 400 ms set duration applies to every child, so one
        // pass takes about 1.7 s.
        val mAnimatorSet = AnimatorSet()
        mAnimatorSet
            .play(mMoveUpLeft).with(mMoveDown).after(500)
        mAnimatorSet
            .play(mMoveUpRight).with(mMoveToBottom).after(mMoveUpLeft)
        mAnimatorSet
            .play(mMoveLeft).with(mMoveToTop).after(mMoveUpRight)
        mAnimatorSet.duration = 400
        // The listener starts the set again after every end, so the sequence loops.
        mAnimatorSet.addListener(DelayedRestartListener())
        mAnimatorSet.start()

        return mAnimatorSet
    }

    fun showLoading(activity: Activity, view: TextView) {
        view.tag = "icon"
        view.typeface = G.fontIcon
        view.text = activity.getString(R.string.ic_lin_loading)
        view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotation))
    }

    fun changeText(textView: TextView, text: String?) = replaceText(textView, text)

    fun replaceText(textView: TextView, text: String?) {
        // The text shrinks to nothing in 150 ms, TextSwapListener sets the new text when the
        // shrink ends, and the view then grows back in 150 ms, so the change happens at zero size.
        val scaleDown = ScaleAnimation(
            1f, 0f, 1f, 0f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        scaleDown.interpolator = AccelerateDecelerateInterpolator()
        scaleDown.duration = 150

        textView.startAnimation(scaleDown)

        val scaleUp = ScaleAnimation(
            0f, 1f, 0f, 1f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        scaleUp.interpolator = DecelerateInterpolator()
        scaleUp.duration = 150

        scaleDown.setAnimationListener(TextSwapListener(textView, text, scaleUp))
    }
}
