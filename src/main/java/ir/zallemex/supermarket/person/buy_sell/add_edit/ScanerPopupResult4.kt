package ir.zallemex.supermarket.person.buy_sell.add_edit

class ScanerPopupResult4(private val listMaker: ListMaker) : (String) -> Unit {

    override fun invoke(it: String) {
        // Forwards the scanned text with the flag true; ScanerPopupResult1 passes false.
        listMaker.onBarcodeResult(it, true)
    }

}
