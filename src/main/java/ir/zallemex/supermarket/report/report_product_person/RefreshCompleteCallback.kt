/*
 * When a refresh finishes, stops the report's spinner and rereads the report, whatever the done
 * flag says.
 */
package ir.zallemex.supermarket.report.report_product_person

internal class RefreshCompleteCallback(private val report: ActivityReport) : (Boolean) -> Unit {
    override fun invoke(done: Boolean) {
      report.swipeLayout.isRefreshing = false
      report.readReport()
    }
  }
