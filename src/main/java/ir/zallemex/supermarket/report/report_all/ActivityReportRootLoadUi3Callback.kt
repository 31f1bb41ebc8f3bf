/*
 * Stores the chosen person ids in the shared selectedPersons list, replacing the previous
 * selection. It then rebuilds the person tags and empties lytAll.
 */
package ir.zallemex.supermarket.report.report_all

internal class ActivityReportRootLoadUi3Callback(
    private val root: ActivityReportRoot
) : (java.util.ArrayList<Long>) -> Unit {
    override fun invoke(list: java.util.ArrayList<Long>) {
        ActivityReportRoot.Companion.selectedPersons.clear()
        ActivityReportRoot.Companion.selectedPersons.addAll(list)
        root.flexPersons.clearTags()
        root.lytAll.removeAllViews()
        for (value in ActivityReportRoot.Companion.selectedPersons) {
            // Each tag gets the id and an empty name.
            root.addTagToFlex(
                root.flexPersons,
                value,
                ""
            )
        }
    }
}
