/*
 * Saves the Yehoi popup into its form and list row. After rejecting an off above the price, it
 * copies the name, unit, count, price, off and info onto the form, zeroes orderId, personId and
 * warehouseId, and locks it. A new form is appended to productList before its row is created with
 * a null view, while an existing one reuses rowView. The save ends by closing the dialog and
 * calling updateTotals.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.view.View
import app.adin.supermarket.R
import kotlin.jvm.internal.Ref
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText

class YehoiPopupSaveAction(
    private val edtOff: MyEditText,
    private val edtPrice: MyEditText,
    private val activity: ActivityRoot,
    private val struct: BuySellEditForm,
    private val edtName: MyEditText,
    private val edtUnit: MyEditText,
    private val edtCount: MyEditText,
    private val edtInfo: MyEditText,
    private val isNewItem: Ref.BooleanRef,
    private val listMaker: ListMaker,
    private val rowView: View?
) : () -> Unit {

    override fun invoke() {
        if (edtOff.getDouble() > edtPrice.getDouble()) {
            PopUps.showPopUp(
                activity, activity.getString(R.string.attention),
                activity.getString(R.string.off_biger_then_price)
            )
            edtOff.showErrorRes(R.string.error)
            return
        }

        struct.note = edtName.getString()
        struct.priceColumn = edtUnit.getString()
        struct.weight = edtCount.getDouble()
        struct.quantity = edtPrice.getDouble()
        struct.subtotal = edtOff.getDouble()
        struct.reference = edtInfo.getString()
        // These three ids are reset to 0 on every save, new or edited, whatever they held before.
        struct.orderId = 0
        struct.personId = 0
        struct.warehouseId = 0
        struct.locked = true

        if (isNewItem.element) {
            listMaker.productList.add(struct)
            listMaker.createOrEditYehoiListRow(activity, null, struct)
        } else {
            listMaker.createOrEditYehoiListRow(activity, rowView, struct)
        }

        listMaker.dialog!!.dismiss()
        listMaker.updateTotals()
    }

}
