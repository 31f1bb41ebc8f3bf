/*
 * Validates the service popup and saves it into its form and list row. An off above the price
 * stops the save with a warning. Otherwise the fields are copied onto the form and it is locked. A
 * new form is appended to productList before its row is built, and an edited one has its existing
 * row rebuilt. The dialog is then closed and the totals refreshed.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.view.View
import app.adin.supermarket.R
import kotlin.jvm.internal.Ref
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText

class ServicePopupSaveAction(
    private val edtOff: MyEditText,
    private val edtPrice: MyEditText,
    private val activity: ActivityRoot,
    private val struct: BuySellEditForm,
    private val edtCount: MyEditText,
    private val edtFixPrice: MyEditText,
    private val edtInvoiceInfo: MyEditText,
    private val isNewItem: Ref.BooleanRef,
    private val listMaker: ListMaker,
    private val rowView: View?
) : () -> Unit {

    override fun invoke() {
        // The check is strict, so an off equal to the price passes; for example, price 500 with
        // off 500 saves.
        if (edtOff.getDouble() > edtPrice.getDouble()) {
            PopUps.showPopUp(
                activity, activity.getString(R.string.attention),
                activity.getString(R.string.off_biger_then_price)
            )
            edtOff.showErrorRes(R.string.error)
            return
        }

        struct.weight = edtCount.getDouble()
        struct.fixPrice = edtFixPrice.getDouble()
        struct.quantity = edtPrice.getDouble()
        struct.subtotal = edtOff.getDouble()
        struct.reference = edtInvoiceInfo.getString()
        struct.locked = true

        if (isNewItem.element) {
            listMaker.productList.add(struct)
            listMaker.createOrEditServiceListRow(activity, null, struct)
        } else {
            listMaker.createOrEditServiceListRow(activity, rowView, struct)
        }

        // The dialog must be non-null here, or this throws, and updateTotals below would not run.
        listMaker.dialog!!.dismiss()
        listMaker.updateTotals()
    }

}
