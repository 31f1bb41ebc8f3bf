/*
 * A no-argument callback that hands the popup's off, off percent, price and count fields, the form
 * and the row-sum label to setProductRowSum on its ListMaker.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.widget.TextView
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText

class ProductPopupOffPercentChange(
    private val edtOff: MyEditText,
    private val edtOffPercent: MyEditText,
    private val edtPrice: MyEditText,
    private val struct: BuySellEditForm,
    private val edtCount: MyEditText,
    private val txtRowSum: TextView,
    private val activity: ActivityRoot,
    private val listMaker: ListMaker
) : () -> Unit {

    override fun invoke() {
        // This is called on the held ListMaker instance, unlike the class-level ListMaker calls in
        // the service and Yehoi callbacks.
        listMaker.setProductRowSum(
            edtOff, edtOffPercent, edtPrice,
            struct, edtCount, txtRowSum, activity
        )
    }

}
