/*
 * Saves the invoice-cost row edited in the popup. It rejects an off value larger than the price,
 * copies the fields into the form, adds or updates the row, and refreshes the totals.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.app.Activity
import android.view.View
import app.adin.supermarket.R
import kotlin.jvm.internal.Ref
import tools.PopUps
import tools.custom_views.MyEditText

internal class ListMakerSaveAction(
    private val edtOff: MyEditText,
    private val edtPrice: MyEditText,
    private val activity: Activity,
    private val struct: BuySellEditForm,
    private val edtCount: MyEditText,
    private val edtInvoiceInfo: MyEditText,
    private val isNewItem: Ref.BooleanRef,
    private val listMaker: ListMaker,
    private val rowView: View?
) : () -> Unit {
    override fun invoke() {
        // Example: off 500 with price 400 shows the warning, marks edtOff and returns, leaving the
        // form and the dialog as they were; equal values pass.
        if (edtOff.getDouble() > edtPrice.getDouble()) {
            PopUps.showPopUp(
                activity,
                activity.getString(R.string.attention),
                activity.getString(R.string.off_biger_then_price)
            )
            edtOff.showErrorRes(R.string.error)
            return
        }
        // The field mapping as written: count goes to weight, price to quantity, off to subtotal,
        // and the info text to reference.
        struct.weight = edtCount.getDouble()
        struct.quantity = edtPrice.getDouble()
        struct.subtotal = edtOff.getDouble()
        struct.reference = edtInvoiceInfo.getString()
        struct.locked = true

        // A new item is added to productList first, then a row is built with a null view; an
        // existing item reuses rowView.
        if (isNewItem.element) {
            listMaker.productList.add(struct)
            listMaker.createOrEditInvoiceCostListRow(activity, null, struct)

        } else {
            listMaker.createOrEditInvoiceCostListRow(activity, rowView, struct)
        }

        listMaker.updateTotals()
        // dialog is non-null-asserted, so this throws if ListMaker has no popup dialog set when
        // the action runs.
        listMaker.dialog!!.dismiss()
    }
}
