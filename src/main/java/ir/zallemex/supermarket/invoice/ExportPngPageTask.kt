/*
 * Saves the bitmap of one invoice page to the gallery as a PNG and appends its uri to the list of
 * exported pages.
 */
package ir.zallemex.supermarket.invoice

import tools.AppUtils

internal class ExportPngPageTask(
    private val pageNum: Int,
    private val outer: ActivityInvoiceA4,
) : () -> Unit {
    override fun invoke() {
        // The page number suffix keeps the names of pages saved in the same run distinct.
        val imgFileName = "Invoice_" + AppUtils.getTimestampFileName() + "_" + pageNum + ".png"
        outer.imageUri = ActivityInvoiceA4.saveBitmapToGallery(
            activity = outer.getActivityRef(),
            bitmap = outer.bitmap,
            fileName = imgFileName,
        )
        outer.pngUris!!.add(outer.imageUri!!)
    }

}
