/*
 * Hands a list of scanned barcode strings to ListMaker.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

internal class ListMakerBarcodeCallback(
    private val listMaker: ListMaker
) : (ArrayList<String>) -> Unit {
    override fun invoke(data: ArrayList<String>) {
        // Exactly one result opens the product popup for it; several each become a row directly,
        // and an empty list does nothing.
        if (data.size == 1)
            listMaker.loadProductInPopup(
                listMaker.activity,
                null, null, data[0]
            )
        else data.forEach { listMaker.createRowFromItemId(it) }
    }
}
