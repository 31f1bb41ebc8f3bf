/*
 * Takes a person's pre-invoice through its life. A row is added in the maker and saved, and the
 * stored content and the invoice list are checked. The list's action sheet then turns it into a
 * sell through the buy/sell editor and finally deletes it. Other tests check that an unsaved row
 * survives leaving the maker, and that invoice settings change the A4 invoice. Persons, field
 * lookup and SQL reads come from the buy/sell test's companion helpers.
 */
package ir.zallemex.supermarket.buysell

import android.content.Intent
import android.view.View
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.Ui.click
import ir.zallemex.supermarket.Ui.latestDialog
import ir.zallemex.supermarket.buysell.BuySellTest.Companion.findEdit
import ir.zallemex.supermarket.buysell.BuySellTest.Companion.long
import ir.zallemex.supermarket.buysell.BuySellTest.Companion.person
import ir.zallemex.supermarket.buysell.BuySellTest.Companion.rows
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import ir.zallemex.supermarket.invoice.ActivityInvoiceList
import ir.zallemex.supermarket.invoice.preInvoice.ActivityPreInvoiceMaker
import ir.zallemex.supermarket.invoice.utils.ActivityInvoiceSettings
import ir.zallemex.supermarket.invoice.utils.InvoiceThemes
import ir.zallemex.supermarket.invoice.utils.PreInvoiceTable
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tools.DB.DbRecords
import tools.SettingTable
import tools.custom_views.ExpandableLayout

/** A person's pre-invoices: made, listed, converted to a sell and deleted; and the invoice settings. */
@RunWith(RobolectricTestRunner::class)
class PreInvoiceTest {

    @Test
    fun aPreInvoiceIsMadeListedConvertedAndDeleted() {
        Ui.guest()
        val buyer = person("Ali")
        // The maker is started directly with a person_id extra, not from the person list.
        val maker = Ui.start(ActivityPreInvoiceMaker::class.java, Intent().putExtra("person_id", buyer))
        click(maker, maker.getString(R.string.new_row))
        val popup = latestDialog().window!!.decorView
        findEdit(popup) { it.hintDescText == maker.getString(R.string.name) }!!.editText.setText("Bag")
        findEdit(popup) { it.hintDescText == maker.getString(R.string.count) }!!.editText.setText("1")
        findEdit(popup) { it.hintDescText == maker.getString(R.string.sell_price) + " (" + G.currency() + ")" }!!.editText.setText("30")
        click(latestDialog(), maker.getString(R.string.add_product_to_list))
        // Saving opens a popup whose view_pre_invoice choice starts the A4 invoice, which is
        // checked here by class name.
        maker.bottomView.cardView.performClick()
        Ui.idle()
        click(latestDialog(), maker.getString(R.string.view_pre_invoice))
        assertEquals(ActivityInvoiceA4::class.java.name, Ui.next(maker))

        val preInvoiceId = long("SELECT pre_invoice_id FROM pre_invoice WHERE remove = 0 AND person_id = $buyer")
        // getContent holds the stored rows, so the row name Bag must appear in it.
        assertTrue(PreInvoiceTable.getContent(preInvoiceId).contains("Bag"))

        val list = Ui.start(ActivityInvoiceList::class.java, Intent().putExtra("person_id", buyer))
        assertEquals(1, list.invoices.size)
        // The sheet is opened directly for position 0, the list's only row.
        ActivityPreInvoiceMaker.showActionSheet(list, 0, buyer, preInvoiceId)
        click(latestDialog(), list.getString(R.string.convert_to_invoice))
        val edit = Ui.follow(list) as ActivityAddOrEditBuySell
        edit.bottomView.cardView.performClick()
        Ui.idle()
        val sell = DbRecords.getBuySell(long("SELECT buy_sell_id FROM buy_sell WHERE buyer_id = $buyer"))
        // One Bag at 30 converts to a sell with an amount of 30.
        assertEquals(30.0, sell.amount, 0.001)

        // The same sheet is opened again for deletion, after which the list and the live
        // pre_invoice rows must both be empty.
        ActivityPreInvoiceMaker.showActionSheet(list, 0, buyer, preInvoiceId)
        click(latestDialog(), list.getString(R.string.delete_invoice))
        click(latestDialog(), list.getString(R.string.yes))
        assertEquals(0, list.invoices.size)
        assertEquals(0, rows("SELECT * FROM pre_invoice WHERE remove = 0 AND person_id = $buyer"))
    }

    @Test
    fun aRowAddedToASavedPreInvoiceOutlivesLeavingTheScreen() {
        Ui.guest()
        val screen = Robolectric.buildActivity(ActivityPreInvoiceMaker::class.java, Intent().putExtra("person_id", person("Ali"))).setup()
        val maker = screen.get()
        for (name in listOf("Bag", "Box")) {
            click(maker, maker.getString(R.string.new_row))
            val popup = latestDialog().window!!.decorView
            findEdit(popup) { it.hintDescText == maker.getString(R.string.name) }!!.editText.setText(name)
            findEdit(popup) { it.hintDescText == maker.getString(R.string.count) }!!.editText.setText("1")
            click(latestDialog(), maker.getString(R.string.add_product_to_list))
            // Only Bag is saved. The popup shown after the save is dismissed, so Box is added as
            // an unsaved row.
            if (name == "Bag") {
                maker.bottomView.cardView.performClick()
                Ui.idle()
                latestDialog().dismiss()
            }
        }
        // The product picker or the home button leaves the screen; coming back keeps the unsaved row.
        screen.pause().stop().restart().start().resume()
        Ui.idle()
        // Both names in order show that the saved row and the unsaved one were kept across the
        // restart.
        assertEquals(listOf("Bag", "Box"), maker.listMaker.productList.map { it.name })
    }

    @Test
    fun invoiceSettingsChangeTheTitleAndThemeOfTheA4Invoice() {
        Ui.guest()
        val sellId = InvoiceTest.sell(person("Ali"))
        // Settings are opened for a sell stored by InvoiceTest.sell, so the A4 invoice they lead
        // to has rows to show.
        val settings = Ui.start(ActivityInvoiceSettings::class.java, Intent().putExtra("buy_sell_id", sellId))
        val section = Ui.holding<ExpandableLayout>(settings.window.decorView, settings.getString(R.string.invoice_information))
        section.performClick()
        val popup = latestDialog()
        findEdit(popup.window!!.decorView) { it.hintDescText == settings.getString(R.string.invoice_title) }!!.editText.setText("My shop")
        click(popup, settings.getString(R.string.save))
        // The title is stored in SettingTable under the invoice_title key.
        assertEquals("My shop", SettingTable.getStringOr("invoice_title", ""))

        Ui.tap(Ui.viewWithText(settings.window.decorView, settings.getString(R.string.second_theme))!!)
        // second_theme is stored as theme index 1.
        assertEquals(1, InvoiceThemes.getLastTheme())

        // The bottom card starts the A4 invoice, which must show the theme's txtBar view and the
        // new title.
        settings.bottomView.cardView.performClick()
        val a4 = Ui.follow(settings)
        assertNotNull(a4.findViewById<View>(R.id.txtBar))
        assertNotNull(Ui.viewWithText(a4.window.decorView, "My shop"))
    }
}
