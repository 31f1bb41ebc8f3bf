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
        // An off above the price is refused. An equal off passes, and nothing is written on
        // refusal.
        if (edtOff.getDouble() > edtPrice.getDouble()) {
            PopUps.showPopUp(
                activity, activity.getString(R.string.attention),
                activity.getString(R.string.off_biger_then_price)
            )
            edtOff.showErrorRes(R.string.error)
            return
        }

        struct.setNote(edtName.getString())
        struct.setPriceColumn(edtUnit.getString())
        struct.setWeight(edtCount.getDouble())
        struct.setQuantity(edtPrice.getDouble())
        struct.setSubtotal(edtOff.getDouble())
        struct.setReference(edtInfo.getString())
        // Order, person and warehouse ids are always set to 0 for this kind of row.
        struct.setOrderId(0)
        struct.setPersonId(0)
        struct.setWarehouseId(0)
        struct.setLocked(true)

        // New items are appended to the product list before their row is built. Edits redraw
        // rowView.
        if (isNewItem.element) {
            listMaker.getProductList().add(struct)
            listMaker.createOrEditCustomItemListRow(activity, null, struct)
        } else {
            listMaker.createOrEditCustomItemListRow(activity, rowView, struct)
        }

        listMaker.getDialog()!!.dismiss()
        // Totals are recomputed after the dialog closes.
        listMaker.updateTotals()
    }

}
