/*
 * Stores the selected invoice theme and two colour overrides per theme in SettingTable, and builds
 * the list of three themes shown to the user. getThemes merges each theme's resource colours with
 * any saved override, so a call to setThemeColor1 or setThemeColor2 takes effect the next time the
 * list is built. The theme number used in the keys matches Theme.index, so the second theme, with
 * index 1, reads invoice_theme_color_1_1 and invoice_theme_color_2_1.
 */
package ir.zallemex.supermarket.invoice.utils

import androidx.core.content.ContextCompat
import ir.zallemex.supermarket.G
import tools.SettingTable
import tools.activity.ActivityRoot

object InvoiceThemes {


    fun getLastTheme(): Int {
        return SettingTable.getInt("invoice_last_theme")
    }

    fun getThemeColor1(theme: Int): Int {
        return SettingTable.getInt("invoice_theme_color_1_$theme")
    }

    fun getThemeColor2(theme: Int): Int {
        return SettingTable.getInt("invoice_theme_color_2_$theme")
    }

    fun setLastTheme(theme: Int) {
        SettingTable.putString("invoice_last_theme", theme.toString() + "")
    }

    fun setThemeColor1(theme: Int, color: Int) {
        SettingTable.putString("invoice_theme_color_1_$theme", color.toString() + "")
    }

    fun setThemeColor2(theme: Int, color: Int) {
        SettingTable.putString("invoice_theme_color_2_$theme", color.toString() + "")
    }

    fun getThemes(): ArrayList<Theme> {
        val themeList = ArrayList<Theme>()

        var theme1 = Theme()
        theme1.index = 0
        theme1.drawable = app.adin.supermarket.R.drawable.theme_1
        // Names come from the current activity while colours come from the application context;
        // the first theme sets no colours, so its color1 and color2 stay 0.
        theme1.name = ActivityRoot.currentActivity.getString(app.adin.supermarket.R.string.first_theme)
        themeList.add(theme1)

        var theme2 = Theme()
        theme2.index = 1
        theme2.drawable = app.adin.supermarket.R.drawable.theme_2
        theme2.name = ""
        theme2.color1 = ContextCompat.getColor(G.appContext, app.adin.supermarket.R.color.theme2_1)
        theme2.color2 = ContextCompat.getColor(G.appContext, app.adin.supermarket.R.color.theme2_2)
        // A stored value of 0 counts as no override, so the colour from resources is kept; each
        // getter is called twice, once to test and once to assign.
        if (InvoiceThemes.getThemeColor1(1) != 0)
            theme2.color1 = InvoiceThemes.getThemeColor1(1)
        if (InvoiceThemes.getThemeColor2(1) != 0)
            theme2.color2 = InvoiceThemes.getThemeColor2(1)
        theme2.name = ActivityRoot.currentActivity.getString(app.adin.supermarket.R.string.second_theme)
        themeList.add(theme2)

        var theme3 = Theme()
        theme3.index = 2
        theme3.drawable = app.adin.supermarket.R.drawable.theme_3
        theme3.name = ""
        theme3.color1 = ContextCompat.getColor(G.appContext, app.adin.supermarket.R.color.theme3_1)
        theme3.color2 = ContextCompat.getColor(G.appContext, app.adin.supermarket.R.color.theme3_2)
        if (InvoiceThemes.getThemeColor1(2) != 0)
            theme3.color1 = InvoiceThemes.getThemeColor1(2)
        if (InvoiceThemes.getThemeColor2(2) != 0)
            theme3.color2 = InvoiceThemes.getThemeColor2(2)
        theme3.name = ActivityRoot.currentActivity.getString(app.adin.supermarket.R.string.third_theme)
        themeList.add(theme3)

        return themeList
    }


    /**
     * Holds one entry of getThemes; index is the number used in the colour setting keys.
     */
    class Theme {
        var index = 0
        var name: String = ""
        var color1 = 0
        var color2 = 0
        var drawable = 0

    }

}
