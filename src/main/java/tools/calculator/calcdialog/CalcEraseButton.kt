package tools.calculator.calcdialog

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * The calculator's erase key: a click erases one character, a long press erases the whole entry.
 */
class CalcEraseButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    interface Listener {
        fun onClick()
        fun onLongClick()
    }

    fun setEraseListener(listener: Listener?) {
        setOnClickListener { listener?.onClick() }
        setOnLongClickListener {
            listener?.onLongClick()
            listener != null
        }
    }
}
