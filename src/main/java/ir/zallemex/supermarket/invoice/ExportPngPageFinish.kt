package ir.zallemex.supermarket.invoice

internal class ExportPngPageFinish(
    private val outer: ActivityInvoiceA4,
    private val pageNum: Int,
) : () -> Unit {
    override fun invoke() {
        // Export the next page if there is one, otherwise report the result
        if (outer.lytRoot.childCount > pageNum) {
            outer.exportPagePng(pageNum + 1)
        } else {
            // Several pages are shown in the saved dialog; a single page opens its image directly.
            if (pageNum > 1) {
                outer.showSavedPagesDialog()
            } else {
                outer.openImageInViewer(outer.imageUri)
            }
        }
    }
}
