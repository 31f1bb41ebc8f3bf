/*
 * Pairs bundled font resources with Persian display names and stores the chosen invoice font for
 * the full invoice and the mini invoice in SettingTable. A saved choice is a position in the list
 * built by getFontsList, so the add order there decides which font each stored number selects, and
 * the setters expect such a position. All FontItem values are built when the object initializes,
 * and each one loads its typeface at that time.
 */
package ir.zallemex.supermarket.invoice.utils

import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import ir.zallemex.supermarket.G
import tools.SettingTable

object InvoiceFonts {

    private val nazanin = FontItem(app.adin.supermarket.R.font.nazanin, "نازنین")
    private val zar = FontItem(app.adin.supermarket.R.font.zar, "زر")
    private val mitra = FontItem(app.adin.supermarket.R.font.mitra, "میترا")
    private val yekan = FontItem(app.adin.supermarket.R.font.yekan, "یکان")
    private val diplomat = FontItem(app.adin.supermarket.R.font.diplomat, "دیپلمات")
    private val iranLEnNum = FontItem(app.adin.supermarket.R.font.iran_l_en_num, "ایران سانس")
    private val iranMEn = FontItem(app.adin.supermarket.R.font.iran_m_en, "ایران سانس ضخیم")
    private val titr = FontItem(app.adin.supermarket.R.font.titr, "تیتر")
    private val aviny = FontItem(app.adin.supermarket.R.font.aviny, "آوینی")

    /**
     * A new list is built on every call, in an order that differs from the declarations above, and
     * both getters index into this order.
     */
    fun getFontsList(): ArrayList<FontItem> {
        val fonts = ArrayList<FontItem>()
        fonts.add(iranLEnNum)
        fonts.add(iranMEn)
        fonts.add(titr)
        fonts.add(nazanin)
        fonts.add(yekan)
        fonts.add(diplomat)
        fonts.add(mitra)
        fonts.add(zar)
        fonts.add(aviny)
        return fonts
    }

    fun getLastSelectedFont(): FontItem {
        val fonts = getFontsList()
        // The fallback is the position of iranLEnNum, which is 0 given the add order, so with no
        // saved value the first font is returned.
        return fonts[SettingTable.getIntOr("last_selected_font", fonts.indexOf(iranLEnNum))]
    }

    fun getMiniInvoiceLastFont(): FontItem {
        val fonts = getFontsList()
        return fonts[SettingTable.getIntOr("mini_invoice_last_font", fonts.indexOf(iranLEnNum))]
    }

    fun setLastSelectedFont(font: Int) {
        SettingTable.putString("last_selected_font", font.toString() + "")
    }

    fun setMiniInvoiceLastFont(font: Int) {
        SettingTable.putString("mini_invoice_last_font", font.toString() + "")
    }

    class FontItem(fontRes: Int, faName: String) {
        /**
         * The loaded font is forced non-null, so a resource that getFont cannot load throws when
         * InvoiceFonts first initializes.
         */
        val typeface: Typeface = ResourcesCompat.getFont(G.appContext, fontRes)!!
        val name: String = faName
    }
}
