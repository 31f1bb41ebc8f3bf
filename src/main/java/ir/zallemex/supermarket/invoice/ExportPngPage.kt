package ir.zallemex.supermarket.invoice

import android.widget.LinearLayout
import tools.MyAsynTaskNew

internal class ExportPngPage(
    private val lytAllOfPage: LinearLayout,
    private val outer: ActivityInvoiceA4,
    private val pageNum: Int,
) : () -> Unit {
    override fun invoke() {
        // The page is drawn here, before the background save of bitmap starts.
        lytAllOfPage.draw(outer.canvas)
        MyAsynTaskNew(ExportPngPageTask(pageNum, outer), ExportPngPageFinish(outer, pageNum))
    }
}
