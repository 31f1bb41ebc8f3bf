package ir.zallemex.supermarket.product.product

import android.app.Activity
import android.app.Dialog
import android.view.View
import com.rey.material.widget.CheckBox
import java.io.File

/**
 * Forwards a click to ActivityViewProduct.shareProductInfo with all captured state. The arrays
 * are shared by reference, so changes through them reach every holder of the same array.
 */
class CheckBoxClickListener(
    private val firstCheckBox: CheckBox,
    private val firstRef: Array<String?>,
    private val activity: Activity,
    private val productId: Long,
    private val secondCheckBox: CheckBox,
    private val firstFlagRef: BooleanArray,
    private val thirdCheckBox: CheckBox,
    private val fourthCheckBox: CheckBox,
    private val fifthCheckBox: CheckBox,
    private val sixthCheckBox: CheckBox,
    private val secondRef: Array<File?>,
    private val alertDialog: Dialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        ActivityViewProduct.shareProductInfo(
            firstCheckBox,
            firstRef,
            activity,
            productId,
            secondCheckBox,
            firstFlagRef,
            thirdCheckBox,
            fourthCheckBox,
            fifthCheckBox,
            sixthCheckBox,
            secondRef,
            alertDialog,
            v
        )
    }
}
