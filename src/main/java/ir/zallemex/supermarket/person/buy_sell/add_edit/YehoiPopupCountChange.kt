/*
 * Adapts ListMaker.setRowSumWithoutTax to a no-argument function, so a change to the count field
 * refreshes txtRowSum from the price, off and count fields held here.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.widget.TextView
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText

/**
 * Same as YehoiPopupUnitPriceChange; passes identical arguments to updateRowSumWithoutTax.
 */
class YehoiPopupCountChange(
    private val edtPrice: MyEditText,
    private val edtOff: MyEditText,
    private val edtCount: MyEditText,
    private val txtRowSum: TextView,
    private val activity: ActivityRoot
) : () -> Unit {

    override fun invoke() {
        ListMaker.setRowSumWithoutTax(
            edtPrice, edtOff, edtCount,
            txtRowSum, activity
        )
    }

}
