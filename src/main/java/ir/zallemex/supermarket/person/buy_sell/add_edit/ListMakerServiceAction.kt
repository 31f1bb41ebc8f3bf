/*
 * Receives a selected id and opens the service popup for it through ListMaker.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

internal class ListMakerServiceAction(
    private val listMaker: ListMaker
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        listMaker.loadServiceInPopup(listMaker.activity, null, null, id)
    }
}
