/*
 * Wraps one call to listMaker.setProductRowSum as a no-argument function, so the count field's
 * change listener can refresh the row sum from the fields captured at construction.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.widget.TextView
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText

/**
 * Same recomputation as ProductPopupOffPercentChange. Both pass identical arguments to updateProductRowSum
 * in the same order.
 */
class ProductPopupCountChange(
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
        // The call goes to the listMaker instance held here, while the service and no-tax handlers
        // call through the ListMaker type itself.
        listMaker.setProductRowSum(
            edtOff, edtOffPercent, edtPrice,
            struct, edtCount, txtRowSum, activity
        )
    }

}
