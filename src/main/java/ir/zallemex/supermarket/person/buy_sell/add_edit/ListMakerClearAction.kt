/*
 * Empties the product list, then rebuilds the rows, closes the dialog and refreshes the sum and
 * totals.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.app.Dialog

internal class ListMakerClearAction(
    private val listMaker: ListMaker,
    private val alertDialog: Dialog,
) : () -> Unit {
    override fun invoke() {
        listMaker.productList.clear()

        //refresh
        listMaker.rebuildRows()
        // The rows are rebuilt from the now-empty list before the totals are recomputed.
        alertDialog.dismiss()
        listMaker.updateSum.invoke()
        listMaker.updateTotals()
    }
}
