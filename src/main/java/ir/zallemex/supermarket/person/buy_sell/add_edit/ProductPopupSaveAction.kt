package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.view.View
import app.adin.supermarket.R
import kotlin.jvm.internal.Ref
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText

class ProductPopupSaveAction(
    private val edtOff: MyEditText,
    private val edtOffPercent: MyEditText,
    private val activity: ActivityRoot,
    private val edtPrice: MyEditText,
    private val listMaker: ListMaker,
    private val struct: BuySellEditForm,
    private val inoutId: Long,
    private val edtCount: MyEditText,
    private val edtInfo: MyEditText,
    private val isNewItem: Ref.BooleanRef,
    private val rowView: View?
) : () -> Unit {

    override fun invoke() {
        // Off and off percent are mutually exclusive. If both are above 0 (the popup fills both
        // with 0), both fields are flagged and nothing is saved.
        if (edtOff.getDouble() > 0 && edtOffPercent.getDouble() > 0) {
            PopUps.showPopUp(
                activity, activity.getString(R.string.attention),
                activity.getString(R.string.off_percent_and_off_twic_error)
            )
            edtOff.showErrorRes(R.string.error)
            edtOffPercent.showErrorRes(R.string.error)
            return
        }

        // An off above the price is refused, e.g. price 100 with off 120. An off equal to the
        // price (100) passes.
        if (edtOff.getDouble() > edtPrice.getDouble()) {
            PopUps.showPopUp(
                activity, activity.getString(R.string.attention),
                activity.getString(R.string.off_biger_then_price)
            )
            edtOff.showErrorRes(R.string.error)
            return
        }

        // Exactly 100 percent is accepted; only values above 100 are refused.
        if (edtOffPercent.getDouble() > 100) {
            PopUps.showPopUp(
                activity, activity.getString(R.string.attention),
                activity.getString(R.string.off_percent_biger_then_100)
            )
            edtOffPercent.showErrorRes(R.string.error)
            return
        }

        // inoutId is written onto a new form only in back mode. An edited line keeps its link to
        // the sold line, which its popup is opened without.
        if (listMaker.backMode && isNewItem.element) {
            struct.dateTime = inoutId
        }

        // Every check above returns early, so struct is changed only after all input passed.
        struct.weight = edtCount.getDouble()
        struct.quantity = edtPrice.getDouble()
        struct.subtotal = edtOff.getDouble()
        struct.offPercent = edtOffPercent.getDouble()
        struct.reference = edtInfo.getString()
        struct.locked = true

        // A new item is appended to the product list before its row is built. An edited item
        // redraws the existing rowView.
        if (isNewItem.element) {
            listMaker.productList.add(struct)
            listMaker.createOrEditProductListRow(activity, null, struct)
        } else {
            listMaker.createOrEditProductListRow(activity, rowView, struct)
        }

        // dialog must be non-null here, or this throws.
        listMaker.dialog!!.dismiss()
    }

}
