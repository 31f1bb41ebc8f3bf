/*
 * Reads the JSON list stored by ListMakerCopyAction and appends its entries to the current product
 * list, then rebuilds the rows, closes the dialog and refreshes the sum and totals.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.app.Dialog
import app.adin.supermarket.R
import com.google.gson.GsonBuilder
import tools.AppUtils
import tools.SettingTable

internal class ListMakerPasteAction(
    private val listMaker: ListMaker,
    private val alertDialog: Dialog,
) : () -> Unit {
    override fun invoke() {

        val listString = SettingTable.getStringOr("BuySellListCopy", "")
        // A missing setting falls back to the default given above, which fails this length check;
        // the dialog stays open in that case.
        if (listString.length < 1) {
            AppUtils.showMessage(listMaker.activity.getString(R.string.no_list_copied))
            return
        }

        // The TypeToken subclass keeps the element type, so Gson builds BuySellEditForm entries
        // rather than untyped maps.
        val listType = ListMakerPasteTypeToken().type
        val productList: ArrayList<BuySellEditForm> =
            GsonBuilder().create().fromJson(listString, listType)

        // Entries are appended without replacing existing ones, so pasting the same copy twice
        // duplicates its rows.
        listMaker.productList.addAll(productList)

        //refresh
        listMaker.rebuildRows()
        alertDialog.dismiss()
        listMaker.updateSum.invoke()
        listMaker.updateTotals()
    }
}
