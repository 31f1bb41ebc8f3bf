/*
 * A no-argument action that opens ListMaker's scanner popup when invoked.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

internal class ListMakerScanAction(
    private val listMaker: ListMaker
) : () -> Unit {
    override fun invoke() =
        listMaker.openScanerPopup()
}
