/*
 * Runs after the build step. For each section the selector covers, it takes the view left in that
 * section's shared cell, prepares it with AppUtils.setupViewGroup and appends it to lytAll. Index
 * 0 shows all four sections, stacked in the order person, product, financial, benefit.
 */
package ir.zallemex.supermarket.report.report_all

import android.view.ViewGroup
import tools.AppUtils

/**
 * Adds the built report views to lytAll. Each check must use the same index mapping as
 * ActivityReportRootBuildParts.
 */
internal class ActivityReportRootShowParts(
    private val root: ActivityReportRoot,
    private val personView: kotlin.jvm.internal.Ref.ObjectRef<ViewGroup?>,
    private val productView: kotlin.jvm.internal.Ref.ObjectRef<ViewGroup?>,
    private val financialView: kotlin.jvm.internal.Ref.ObjectRef<ViewGroup?>,
    private val benefitView: kotlin.jvm.internal.Ref.ObjectRef<ViewGroup?>
) : () -> Unit {
    override fun invoke() {
        if (root.partSelector.currentSelectedItem == 4 || root.partSelector.currentSelectedItem == 0) {
            // The cell is read at call time, so it holds whatever the build step stored there.
            val it = this.personView.element
            // A null cell, as when nothing was built for this section, is skipped.
            if (it != null) {
                root.lytAll.addView(it)
                AppUtils.setupViewGroup(it)
            }
        }
        if (root.partSelector.currentSelectedItem == 3 || root.partSelector.currentSelectedItem == 0) {
            val it2 = this.productView.element
            if (it2 != null) {
                AppUtils.setupViewGroup(it2)
                root.lytAll.addView(it2)
            }
        }
        if (root.partSelector.currentSelectedItem == 2 || root.partSelector.currentSelectedItem == 0) {
            val it3 = this.financialView.element
            if (it3 != null) {
                AppUtils.setupViewGroup(it3)
                root.lytAll.addView(it3)
            }
        }
        if (root.partSelector.currentSelectedItem == 1 || root.partSelector.currentSelectedItem == 0) {
            val it4 = this.benefitView.element
            if (it4 != null) {
                AppUtils.setupViewGroup(it4)
                root.lytAll.addView(it4)
            }
        }
        // The window's decor view is prepared on every call, even when the selector matched no
        // section and nothing was added.
        AppUtils.setupViewGroup(root.window.decorView as ViewGroup)
    }
}
