/*
 * Formats numbers with thousands grouping and at most a configured number of fraction digits,
 * using one lazily built US-locale DecimalFormat. The other functions wrap that text in bold or
 * red HTML through AppUtils. For example, 1234567.891 with 2 digits gives "1,234,567.89".
 */
package tools

import tools.AppUtils as Utils
import tools.SettingTable as AppSettings
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

object MoneyFormat {
    fun format2(number: Number): String {
        return formatter.format(number)
    }

    fun formatLocalized(number: Number): String {
        return Utils.wrapBold(format2(number))
    }

    fun formatFull(number: Number): String {
        return Utils.wrapRedFont(Utils.wrapBold(format2(number)))
    }

    private var formatterCache: DecimalFormat? = null

    /**
     * Built on first use only. max_monetary, default 2, is read once, so later changes to that
     * setting do not affect the cached formatter.
     */
    val formatter: DecimalFormat
        get() {
            if (formatterCache == null) {
                formatterCache = NumberFormat.getInstance(Locale.US) as DecimalFormat
                formatterCache?.applyPattern("#,###.##")
                formatterCache?.maximumFractionDigits = AppSettings.getIntOr("max_monetary", 2)
            }
            return formatterCache!!
        }

    /**
     * A negative value is shown as its absolute value followed by " - ". For example, -1500.5
     * gives "1,500.5 - " before formatHtmlText wraps it.
     */
    fun formatSigned(d: Double): String {

        return if (d >= 0)
            Utils.wrapBold(format2(d))
        else
            Utils.formatHtmlText("${format2(Math.abs(d))} - ", true, true)
    }

    /**
     * Removes the " - " that formatSigned appends to negatives.
     */
    fun formatUnsigned(d: Double): String {
        return formatSigned(d).replace(" - ", "")
    }

    // The other names callers use for format2 (Formater is this object under another name).
    val instance get() = this
    fun format(number: Number): String = format2(number)
    fun formatAmount(number: Number): String = format2(number)
    fun formatWhole(number: Number): String = format2(number)
    fun formatNumber(number: Number): String = format2(number)
}
