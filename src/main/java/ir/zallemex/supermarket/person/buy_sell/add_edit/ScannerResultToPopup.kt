package ir.zallemex.supermarket.person.buy_sell.add_edit

class ScannerResultToPopup(private val listMaker: ListMaker) : (String) -> Unit {

    override fun invoke(it: String) {
        // Forwards the scanned text with the flag false; ScannerResultToList passes true.
        listMaker.onBarcodeResult(it, false)
    }

}
