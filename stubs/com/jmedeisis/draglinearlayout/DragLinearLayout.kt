// Stand-in for DragLinearLayout (com.jmedeisis:draglinearlayout), which no registry here serves: only the
// calls the app makes. A LinearLayout whose children can be dragged to new places by a handle; this
// stand-in adds the children but does not drag them, so the swap listener is never called.
package com.jmedeisis.draglinearlayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

open class DragLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    fun interface OnViewSwapListener {
        fun onSwap(firstView: View, firstPosition: Int, secondView: View, secondPosition: Int)
    }

    private var swapListener: OnViewSwapListener? = null

    /** Adds child at the end; dragHandle is the view the user would drag it by. */
    fun addDragView(child: View, dragHandle: View) {
        addView(child)
    }

    fun setOnViewSwapListener(swapListener: OnViewSwapListener?) {
        this.swapListener = swapListener
    }
}
