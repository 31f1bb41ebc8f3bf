/*
 * Copies a picked date into the form: the date string goes into barcode and the integer into
 * sortOrder, and time is unused.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

class ProductPopupExpireCallback(
    private val struct: BuySellEditForm
) : (String, String, Int) -> Unit {

    override fun invoke(date: String, time: String, expireDateInt: Int) {
        struct.barcode = date
        struct.sortOrder = expireDateInt
    }

}
