/*
 * Replaces the shared selectedProducts list with the chosen names and redraws the product tags. It
 * empties lytAll so that report views built for the earlier selection disappear.
 */
package ir.zallemex.supermarket.report.report_all

internal class ActivityReportRootLoadUi1Callback(
    private val root: ActivityReportRoot
) : (java.util.ArrayList<String>) -> Unit {
    override fun invoke(names: java.util.ArrayList<String>) {
        ActivityReportRoot.Companion.selectedProducts.clear()
        ActivityReportRoot.Companion.selectedProducts.addAll(names)
        root.flexProducts.clearTags()
        root.lytAll.removeAllViews()
        for (value in ActivityReportRoot.Companion.selectedProducts) {
            // Product tags carry the name and pass 0 as the id.
            root.addTagToFlex(
                root.flexProducts,
                0L,
                value
            )
        }
    }
}
