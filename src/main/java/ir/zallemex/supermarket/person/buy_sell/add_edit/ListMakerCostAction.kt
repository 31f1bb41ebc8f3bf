/*
 * Receives a selected id and opens the invoice-cost popup for it through ListMaker.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

internal class ListMakerCostAction(
    private val listMaker: ListMaker
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        listMaker.loadInvoiceCostInPopup(listMaker.activity, null, null, id)
    }
}
