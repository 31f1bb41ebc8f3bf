/*
 * Checks a typed font size and, if it is accepted, stores it for the current page type, rebuilds
 * the invoice and closes the dialog.
 */
package ir.zallemex.supermarket.invoice

import android.app.Dialog
import app.adin.supermarket.R
import ir.zallemex.supermarket.invoice.utils.InvoiceSettings
import tools.AppUtils
import tools.custom_views.MyEditText

internal class FontSizeApply(
    private val edtTextSize: MyEditText,
    private val outer: ActivityInvoiceA4,
    private val alertDialog: Dialog,
) : () -> Unit {
    override fun invoke() {
        val newValue = edtTextSize.getFloat()
        // A value out of range, such as 1.5 or 31, only shows a toast and leaves the dialog open.
        if (newValue < 2 || newValue > 30) {
            AppUtils.showStringResToast(R.string.font_size_must_be_between_2_30)
            return
        }
        InvoiceSettings.setInvoiceTextSize(outer.pageType, newValue)
        outer.rebuildInvoice()
        alertDialog.dismiss()
    }
}
