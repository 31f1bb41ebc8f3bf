/*
 * Replaces the shared selectedServices list with the chosen ids and redraws the service tags. It
 * empties lytAll so that any report built for the earlier selection disappears.
 */
package ir.zallemex.supermarket.report.report_all

internal class ActivityReportRootLoadUi2Callback(
    private val root: ActivityReportRoot
) : (java.util.ArrayList<Long>) -> Unit {
    override fun invoke(list: java.util.ArrayList<Long>) {
        ActivityReportRoot.Companion.selectedServices.clear()
        ActivityReportRoot.Companion.selectedServices.addAll(list)
        root.flexServices.clearTags()
        root.lytAll.removeAllViews()
        for (value in ActivityReportRoot.Companion.selectedServices) {
            // Service tags are keyed by id and have an empty name.
            root.addTagToFlex(
                root.flexServices,
                value,
                ""
            )
        }
    }
}
