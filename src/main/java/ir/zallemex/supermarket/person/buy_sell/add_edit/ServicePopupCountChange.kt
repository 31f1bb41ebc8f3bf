/*
 * Adapts ListMaker.setServiceRowTotal to a no-argument function, so the count field's change
 * listener can refresh the service row total from the price, off and count fields captured at
 * construction.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.widget.TextView
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText

/**
 * Same recomputation as ServicePopupPriceChange, passing identical arguments to getServiceRowTotal in
 * the same order.
 */
class ServicePopupCountChange(
    private val edtPrice: MyEditText,
    private val edtOff: MyEditText,
    private val struct: BuySellEditForm,
    private val edtCount: MyEditText,
    private val txtRowSum: TextView,
    private val activity: ActivityRoot
) : () -> Unit {

    override fun invoke() {
        // No ListMaker instance is held; the call goes through the type.
        ListMaker.setServiceRowTotal(
            edtPrice, edtOff, struct, edtCount, txtRowSum,
            activity
        )
    }

}
