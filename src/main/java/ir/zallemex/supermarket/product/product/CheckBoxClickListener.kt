package ir.zallemex.supermarket.product.product

import android.app.Activity
import android.app.Dialog
import android.view.View
import com.rey.material.widget.CheckBox
import kotlin.jvm.internal.Ref

/**
 * Forwards a click to ActivityViewProduct.onShareConfirm with all captured state. The Ref holders
 * are shared by reference, so changes through them reach every holder of the same Ref.
 */
class CheckBoxClickListener(
    private val firstCheckBox: CheckBox,
    private val firstRef: Ref.ObjectRef<*>,
    private val activity: Activity,
    private val productId: Long,
    private val secondCheckBox: CheckBox,
    private val firstFlagRef: Ref.BooleanRef,
    private val thirdCheckBox: CheckBox,
    private val fourthCheckBox: CheckBox,
    private val fifthCheckBox: CheckBox,
    private val sixthCheckBox: CheckBox,
    private val secondRef: Ref.ObjectRef<*>,
    private val alertDialog: Dialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        ActivityViewProduct.onShareConfirm(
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
