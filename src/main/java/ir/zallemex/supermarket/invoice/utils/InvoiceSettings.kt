/*
 * Reads and writes the invoice paper size and a per-theme invoice text size in SettingTable.
 * Values are written as strings and read back as numbers.
 */
package ir.zallemex.supermarket.invoice.utils

import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import tools.SettingTable

object InvoiceSettings {

    fun getPaperSize(): Int {
        return SettingTable.getIntOr("PaperSize", 1)
    }

    fun setPaperSize(size: Int) {
        SettingTable.putString("PaperSize", size.toString() + "")
    }


    fun getInvoiceTextSize(theme: Int): Float {
        // The default converts the dimension from pixels to dp: a dimension of 10 px at a density
        // of 2.0 gives 5.0.
        val defaultTextSize = G.appContext.resources.getDimension(R.dimen._5sdp) / G.appContext.resources.displayMetrics.density
        return SettingTable.getFloatOr("invoiceTextSize$theme", defaultTextSize)
    }

    fun setInvoiceTextSize(theme: Int, newSize: Float) {
        SettingTable.putString("invoiceTextSize$theme", newSize.toString() + "")
    }


}
