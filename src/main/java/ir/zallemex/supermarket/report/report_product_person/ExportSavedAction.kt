package ir.zallemex.supermarket.report.report_product_person

import tools.PopUps

/**
 * Shows the popup for the exported file after exporting the activity report.
 */
internal class ExportSavedAction(
  private val report: ActivityReport,
  private val fileName: String
) : () -> Unit {
  override fun invoke() {
    // The file name is handed to the popup exactly as this action received it.
    PopUps.showFileSavedPopup(report, fileName)
  }
}
