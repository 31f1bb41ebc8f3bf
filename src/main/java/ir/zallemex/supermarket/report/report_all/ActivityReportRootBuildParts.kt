/*
 * Builds the report sections chosen by the part selector and stores each result in a shared
 * reference cell for a later display step. Index 0 builds all four sections, and indexes 1 to 4
 * each build one. ActivityReportRootShowParts reads these same cells, so both must keep the same
 * index mapping.
 */
package ir.zallemex.supermarket.report.report_all

import android.view.ViewGroup

internal class ActivityReportRootBuildParts(
    private val root: ActivityReportRoot,
    private val personView: kotlin.jvm.internal.Ref.ObjectRef<ViewGroup?>,
    private val productView: kotlin.jvm.internal.Ref.ObjectRef<ViewGroup?>,
    private val financialView: kotlin.jvm.internal.Ref.ObjectRef<ViewGroup?>,
    private val benefitView: kotlin.jvm.internal.Ref.ObjectRef<ViewGroup?>
) : () -> Unit {
    override fun invoke() {
        // Any other index builds nothing and leaves all four cells as they were.
        when (root.partSelector.currentSelectedItem) {
            0 -> {
                this.personView.element = root.buildPeopleReport()
                this.productView.element = root.buildInventoryReport()
                this.financialView.element = root.buildFinancialReport()
                this.benefitView.element = root.buildBenefitReport()
            }

            1 -> {
                this.benefitView.element = root.buildBenefitReport()
            }

            2 -> {
                this.financialView.element = root.buildFinancialReport()
            }

            3 -> {
                this.productView.element = root.buildInventoryReport()
            }

            4 -> {
                this.personView.element = root.buildPeopleReport()
            }
        }
    }
}
