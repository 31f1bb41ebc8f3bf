/*
 * Turns a list of item id strings into product rows, like the barcode callback but keyed by id.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import tools.CursorHelper

internal class ListMakerIdCallback(
    private val listMaker: ListMaker
) : (ArrayList<String>) -> Unit {
    override fun invoke(data: ArrayList<String>) {

        if (data.size == 1) {

            // A value that parseLongSafe reads as 0 is skipped; only other values reach toLong
            // below.
            if (CursorHelper.parseLongSafe(data[0]) == 0L)
                return

            listMaker.loadProductInPopup(
                listMaker.activity,
                null, null, "", data[0].toLong()
            )

        } else data.forEach { id ->

            if (CursorHelper.parseLongSafe(id) != 0L)
                // With several ids the popup is skipped and each becomes a row directly;
                // zero-valued entries are dropped the same way.
                listMaker.createRowFromItemId("", id.toLong())

        }
    }
}
