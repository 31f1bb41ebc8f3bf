/*
 * Saves the current product list as JSON under the "BuySellListCopy" setting, which
 * ListMakerPasteAction reads back; an empty list only shows a message and stores nothing.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.app.Dialog
import app.adin.supermarket.R
import com.google.gson.Gson
import tools.AppUtils
import tools.SettingTable

internal class ListMakerCopyAction(
    private val listMaker: ListMaker,
    private val alertDialog: Dialog,
) : () -> Unit {
    override fun invoke() {

        if (listMaker.productList.size > 0) {

            val list = Gson().toJson(listMaker.productList)
            SettingTable.putString("BuySellListCopy", list)

        } else AppUtils.showMessage(listMaker.activity.getString(R.string.list_empty))

        // Runs whether or not anything was copied, as does the dismiss below.
        listMaker.updateSum.invoke()
        alertDialog.dismiss()

    }
}
