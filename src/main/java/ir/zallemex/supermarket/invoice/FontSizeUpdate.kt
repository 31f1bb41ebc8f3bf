/*
 * Reapplies fonts and sizes across the invoice layout from a typed base text size.
 */
package ir.zallemex.supermarket.invoice

import tools.custom_views.MyEditText

internal class FontSizeUpdate(
    private val edtTextSize: MyEditText,
    private val outer: ActivityInvoiceA4,
) : () -> Unit {
    override fun invoke() {
        val newValue = edtTextSize.getDouble()
        // Only sizes between 2 and 30 are applied
        if (newValue != 0.0 && !(newValue < 2) && !(newValue > 30)) {
            outer.updateBaseTextSize(newValue)
            outer.applyFontsAndSizes(outer.lytRoot)
        }
    }
}
