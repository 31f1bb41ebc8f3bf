/*
 * Stores a new weight on the form, then calls setCustomItemRowSum with the captured price, and
 * sets locked last.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.widget.TextView
import tools.activity.ActivityRoot

internal class YehoiRowCallbackOne(
    private val struct: BuySellEditForm,
    private val lastPrice: Double,
    private val txtRowSum: TextView,
    private val activity: ActivityRoot,
    private val listMaker: ListMaker
) : (Double) -> Unit {
    override fun invoke(data: Double) {
        struct.weight = data
        // No updateSum call follows here, unlike in the service row callbacks.
        listMaker.setCustomItemRowSum(lastPrice, struct, txtRowSum, activity)
        struct.locked = true
    }
}
