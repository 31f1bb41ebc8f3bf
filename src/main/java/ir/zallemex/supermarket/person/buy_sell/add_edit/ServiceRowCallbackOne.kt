/*
 * Stores a new weight on a service form, updates its row sum via setServiceRowSum with the
 * captured lastPrice, sets locked, then runs updateSum.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.widget.TextView
import tools.activity.ActivityRoot

internal class ServiceRowCallbackOne(
    private val struct: BuySellEditForm,
    private val listMaker: ListMaker,
    private val lastPrice: Double,
    private val txtRowSum: TextView,
    private val activity: ActivityRoot
) : (Double) -> Unit {

    override fun invoke(data: Double) {
        struct.weight = data
        listMaker.setServiceRowSum(lastPrice, struct, txtRowSum, activity)
        struct.locked = true
        // Unlike the product and custom-item row callbacks, this one also runs updateSum after
        // each change.
        listMaker.updateSum.invoke()
    }
}
