/*
 * Robolectric tests that drive the settings screen as a guest and check that each choice lands
 * where the app later reads it. openSettings reaches the screen through the home drawer, and
 * fillPopup types into whatever dialog was shown last, so both rely on the screens being opened in
 * the order the tests open them. The theme test has to follow the screen's own restart to a new
 * settings instance and finish on the light theme, because the night mode outlives the test. The
 * later tests reopen settings for a PIN, a currency field and an import sheet, and check the
 * stored values or how readable the views are.
 */
package ir.zallemex.supermarket.setting

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import app.adin.supermarket.R
import com.rey.material.widget.CheckBox
import ir.zallemex.supermarket.ActivitySetting
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.Ui.click
import ir.zallemex.supermarket.Ui.findEdit
import ir.zallemex.supermarket.Ui.follow
import ir.zallemex.supermarket.Ui.latestDialog
import ir.zallemex.supermarket.Ui.start
import ir.zallemex.supermarket.person.person.ActivityListPerson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import tools.SettingTable
import tools.activity.buy.PremiumManager
import tools.custom_views.MyEditText
import tools.custom_views.MySpinner
import tools.excel.ActivityImportProductsFromExel

/** Opens the settings from the home screen's drawer entry, as a guest. */
fun openSettings(): ActivitySetting {
    Ui.guest()
    val home = start(ActivityListPerson::class.java)
    Ui.openDrawer(home)
    home.findViewById<View>(R.id.lytSetting).performClick()
    // The cast throws a ClassCastException if the drawer entry started anything other than the
    // settings screen, which fails the test at the point where it went wrong.
    val settings = follow(home) as ActivitySetting
    // Empties the queue of intents seen from the settings screen, so the next nextIntent call a
    // test makes returns only what that test itself started.
    while (Ui.nextIntent(settings) != null) Unit // the screens the way here started
    return settings
}

/** Fills the edit fields of the latest popup in order and presses its yes button. */
fun fillPopup(vararg values: String) {
    val dialog = latestDialog()
    val edits = ArrayList<android.widget.EditText>()
    // Walks the view tree depth-first in child order, so the fields are collected top to bottom as
    // laid out; hidden EditTexts are skipped and do not take up a value.
    fun collect(v: View) {
        if (v is android.widget.EditText && v.isShown) edits.add(v)
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
    }
    collect(dialog.window!!.decorView)
    // Values are matched to the visible fields by position: extra values throw
    // IndexOutOfBoundsException and missing ones leave the fields untouched, so fillPopup("1111",
    // "", "") fills exactly three fields.
    values.forEachIndexed { i, s -> edits[i].setText(s) }
    Ui.tap(dialog.findViewById<View>(R.id.txtYes))
    // Lets the yes button's work and any dialog it opens run before the caller reads the result.
    Ui.idle()
}

@RunWith(RobolectricTestRunner::class)
class SettingTest {

    @Test
    fun eachSettingIsKeptWhereTheAppReadsIt() {
        val first = openSettings()

        // Theme: the spinner's popup, then the dark item; the screen restarts itself in that theme.
        click(first.findViewById<MySpinner>(R.id.spinViewAppTheme), first.getString(R.string.light_theme))
        // The theme spinner opens its own popup, which is now the latest dialog, and the dark
        // entry is clicked there by its label.
        click(latestDialog(), first.getString(R.string.dark_theme))
        // The dark choice is stored as 1 under app_theme; the default of 0 means the assert passes
        // only if the value was actually written.
        assertEquals(1, G.prefs.getInt("app_theme", 0))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        var restart = Ui.nextIntent(first)
        // The restart is not always the first queued intent, so the others are skipped until one
        // targets the settings screen; if the queue runs dry, the !! stops the test.
        while (restart!!.component!!.className != ActivitySetting::class.java.name) restart = Ui.nextIntent(first)
        // Starting the screen from the captured intent keeps whatever the restart put in it, and
        // every later step uses this new instance instead of the old one.
        val s = start(ActivitySetting::class.java, restart)
        val theme = s.findViewById<MySpinner>(R.id.spinViewAppTheme)

        // Currency and decimals: typed, then their own save buttons.
        val currency = s.findViewById<MyEditText>(R.id.edtCurency)
        currency.setText("EUR")
        click(currency, s.getString(R.string.save))
        assertEquals("EUR", G.currency)
        val decimals = s.findViewById<MyEditText>(R.id.edtMaxMonetary)
        decimals.setText("3")
        click(decimals, s.getString(R.string.save))
        // The fallback is 2, so reading 3 proves the save button wrote the setting.
        assertEquals(3, SettingTable.getIntOr("max_monetary", 2))

        // List columns, fast mode, animations.
        s.findViewById<CheckBox>(R.id.chkShowBuyPrice).isChecked = true
        s.findViewById<CheckBox>(R.id.chkShowGroup).isChecked = false
        s.findViewById<CheckBox>(R.id.chkFastMode).isChecked = true
        s.findViewById<CheckBox>(R.id.chkRunAnimations).isChecked = false
        // No idle runs between the checkbox changes and these asserts, so each checkbox is
        // expected to store its value as soon as it changes.
        assertTrue(G.prefs.getBoolean("chkShowBuyPrice", false))
        // A default of true makes the false result prove that an explicit false was written.
        assertFalse(G.prefs.getBoolean("chkShowGroup", true))
        assertTrue(G.prefs.getBoolean("isFastMode", false))
        assertFalse(G.isRunAnimations())

        // Back to the light theme (the night mode is process-wide).
        click(theme, s.getString(R.string.dark_theme))
        click(latestDialog(), s.getString(R.string.light_theme))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun aPinSetInSettingsIsAskedBeforeTurningOnThePinAtStart() {
        val s = openSettings()
        val askPass = s.findViewById<SwitchCompat>(R.id.switchAskPass)

        // Without a PIN the switch refuses to turn on.
        askPass.isChecked = true
        // The switch turns itself back off when no PIN is stored.
        assertFalse(askPass.isChecked)

        Ui.tap(s.findViewById<View>(R.id.pass_set))
        // With no PIN yet the popup shows two fields, the new PIN and its repeat.
        fillPopup("1234", "1234")
        assertEquals("1234", PremiumManager.getPrefs().getPrefString("loginpass", ""))

        // Once a PIN exists, turning the switch on asks for it in a dialog, and idle lets that
        // dialog appear.
        askPass.isChecked = true
        Ui.idle()
        val ask = latestDialog() as AlertDialog
        findEdit(ask.window!!.decorView)!!.setText("1234")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The switch is stored only after the correct PIN is confirmed.
        assertTrue(G.prefs.getBoolean("isAskPassOnOpenApp", false))

        // Changing it needs the current PIN; empty new fields remove it.
        Ui.tap(s.findViewById<View>(R.id.pass_set))
        // With a PIN stored the popup has three fields, the current PIN first; a wrong current PIN
        // leaves the stored one unchanged.
        fillPopup("1111", "", "")
        assertEquals("1234", PremiumManager.getPrefs().getPrefString("loginpass", ""))
        // The refused popup stays open, so it is closed to keep it from being taken as the latest
        // dialog when the popup is opened again.
        latestDialog().dismiss()
        Ui.tap(s.findViewById<View>(R.id.pass_set))
        fillPopup("1234", "", "")
        // The correct current PIN with both new fields empty clears the PIN to an empty string.
        assertEquals("", PremiumManager.getPrefs().getPrefString("loginpass", ""))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theCurrencyAndItsSaveButtonRead() {
        val settings = openSettings()
        val currency = settings.findViewById<MyEditText>(R.id.edtCurency)
        Ui.assertReads(currency.editText)
        currency.editText.setText("Toman")
        // The save button is looked up by its label inside the currency field, after some text has
        // been typed.
        Ui.assertReads(Ui.viewWithText(currency, settings.getString(R.string.save)) as TextView)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPopupsSpinnerAndHelpLinkReadOnItsDarkBody() {
        val s = openSettings()
        Ui.tap(s.findViewById<View>(R.id.ltrIncreaseProductPrice))
        // The help link is looked up by its text anywhere in the price-increase popup.
        val help = Ui.viewWithText(latestDialog().window!!.decorView, s.getString(R.string.help)) as TextView
        Ui.assertReads(help)
        Ui.tap(help)
        // Tapping help opens another dialog, whose title names the feature the help is for.
        assertEquals(s.getString(R.string.increase_product_price), latestDialog().findViewById<TextView>(R.id.txtTitle).text.toString())

        // Import products, its sheet, then Expire date type: the spinner's value, label and arrow, and a pick that is kept.
        Ui.tap(s.findViewById<View>(R.id.lytImportProdductExcel))
        val import = follow(s) as ActivityImportProductsFromExel
        // Opens the import sheet, picks the expire date type entry, and returns the spinner in the
        // popup that appears; a second call reopens the sheet, so it shows the value that was
        // saved.
        fun expireDateType(): MySpinner {
            Ui.tap(import.bottomView.txtRight)
            click(latestDialog(), import.getString(R.string.expire_date_type))
            return Ui.holding(latestDialog().window!!.decorView, import.getString(R.string.expire_date_type))
        }
        val spinner = expireDateType()
        // The popup is saved now, before the spinner's own list becomes the latest dialog, so its
        // yes button can still be reached later.
        val popup = latestDialog()
        for (text in listOf(spinner.textView.mainTextView, spinner.textView.txtDesc, spinner.txtArrow)) Ui.assertReads(text)
        // The spinner is clicked by its current label, solar, and the AD date entry is picked from
        // the list that opens.
        click(spinner, import.getString(R.string.solar))
        click(latestDialog(), import.getString(R.string.ad_date))
        Ui.tap(popup.findViewById<View>(R.id.txtYes))
        // Reopening the sheet and reading the spinner's text shows that the AD pick was kept.
        assertEquals(import.getString(R.string.ad_date), expireDateType().getText())
    }
}
