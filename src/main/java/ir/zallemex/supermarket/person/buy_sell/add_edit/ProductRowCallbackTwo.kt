/*
 * Stores a new weight on the product form, then calls setRowSumAndNotify with the captured price,
 * and sets locked last.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.widget.TextView
import tools.activity.ActivityRoot

internal class ProductRowCallbackTwo(
    private val struct: BuySellEditForm,
    private val lastPrice: Double,
    private val txtRowSum: TextView,
    private val activity: ActivityRoot,
    private val listMaker: ListMaker
) : (Double) -> Unit {
    override fun invoke(data: Double) {
        struct.weight = data
        // lastPrice is fixed when the callback is created and is not re-read from the form.
        listMaker.setRowSumAndNotify(lastPrice, struct, txtRowSum, activity)
        struct.locked = true
    }
}
