// Stand-in for SpinKitView of the SpinKit library (com.github.ybq:Android-SpinKit), which no
// reachable registry serves: a ProgressBar whose indeterminate drawable is the spinner animation
// (the library's default style, Style.ROTATING_PLANE, made by the app's spinkit.SpinnerFactory).
package com.github.ybq.android.spinkit

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.widget.ProgressBar
import spinkit.SpinnerFactory

open class SpinKitView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs) {
    private var color = 0

    init {
        isIndeterminate = true
        indeterminateDrawable = SpinnerFactory.createSpinner(Style.ROTATING_PLANE)
    }

    /** Tints the spinner drawable. */
    fun setColor(color: Int) {
        this.color = color
        indeterminateDrawable?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}
