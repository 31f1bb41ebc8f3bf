/*
 * Maps the app_theme preference to AppCompat's default night mode: 0 or a missing value gives
 * light, 1 gives dark and 2 follows the system. Any other stored value leaves the night mode
 * unchanged.
 */
package tools

import androidx.appcompat.app.AppCompatDelegate
import ir.zallemex.supermarket.G

object ThemeManager {
    private var THEME_LIGHT = 0
    private var THEME_DARK = 1
    private var THEME_SYSTEM = 2

    /**
     * True only for the stored dark value, so following the system returns false even when the
     * system is in dark mode.
     */
    fun isDarkTheme(): Boolean {
        return G.prefs.getInt("app_theme", 0) == THEME_DARK
    }

    fun applySavedTheme() {
        val theme = G.prefs.getInt("app_theme", 0)
        if (theme == THEME_LIGHT)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        else if (theme == THEME_DARK)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        else if (theme == THEME_SYSTEM)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }
}
