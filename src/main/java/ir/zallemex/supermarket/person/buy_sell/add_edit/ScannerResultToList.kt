package ir.zallemex.supermarket.person.buy_sell.add_edit

class ScannerResultToList(private val listMaker: ListMaker) : (String) -> Unit {

    override fun invoke(it: String) {
        // Forwards the scanned text with the flag true; ScannerResultToPopup passes false.
        listMaker.onBarcodeResult(it, true)
    }

}
