/*
 * Callback for a Double value: stores it as the form's weight, has ListMaker redraw the row-sum
 * text, then sets locked on the form.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.app.Activity
import android.widget.TextView

internal class InvoiceCostRowCallbackOne(
    private val struct: BuySellEditForm,
    private val txtRowSum: TextView,
    private val activity: Activity,
    private val listMaker: ListMaker
) : (Double) -> Unit {
    override fun invoke(data: Double) {
        // The weight is written before setRowSumText runs, so that call receives the form already
        // holding the new value.
        struct.weight = data
        listMaker.setRowSumText(struct, txtRowSum, activity)
        struct.locked = true
    }
}
