/*
 * Drives the buy/sell editor in Robolectric the way a user does. Each test enters as a guest and
 * seeds persons and products straight into the database through the companion helpers. It opens a
 * new sell from the buyer's row menu on the person list, fills rows through popups whose fields
 * are found by hint text, and saves with the bottom card. It then checks the stored buy_sell and
 * in_out rows with raw SQL. The invoice and pre-invoice tests import these companion helpers, so
 * their signatures and the rows they write are relied on there too.
 */
package ir.zallemex.supermarket.buysell

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.Ui.click
import ir.zallemex.supermarket.Ui.latestDialog
import ir.zallemex.supermarket.person.buy_sell.ActivityViewBuySell
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.person.person.Person
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.DB.DB
import tools.DB.DbRecords
import tools.DB.KeyValuePair
import tools.custom_views.ExpandableLayout
import tools.custom_views.MyEditText
import tools.custom_views.MySpinner

/** Buys and sells: the line editor, saving, the view screen and its sheet. */
@RunWith(RobolectricTestRunner::class)
class BuySellTest {

    @Test
    fun aSellIsMadeFromThePersonSheetWithListMakerRows() {
        Ui.guest()
        val buyer = person("Ali")
        val product = product("Rice", 100.0)
        // openNewSell goes through the buyer's row menu on the person list, so the editor gets its
        // buyer the same way a user's tap gives it.
        val edit = openNewSell(buyer)

        // A product row through the product picker, count 2.
        click(edit, edit.getString(R.string.select_product))
        // Ui.follow takes the picker screen the editor just started, and tapping Rice there opens
        // the product popup that latestDialog reads next.
        val picker = Ui.follow(edit)
        click(picker, "Rice")
        var popup = latestDialog()
        // Fields are matched by hint text, not by id, so renaming a string resource breaks these
        // lookups.
        findEdit(popup.window!!.decorView) { it.hintDescText == edit.getString(R.string.count) }!!.editText.setText("2")
        click(popup, edit.getString(R.string.add_product_to_list))

        // A free row.
        click(edit, edit.getString(R.string.new_row))
        popup = latestDialog()
        findEdit(popup.window!!.decorView) { it.hintDescText == edit.getString(R.string.name) }!!.editText.setText("Bag")
        findEdit(popup.window!!.decorView) { it.hintDescText == edit.getString(R.string.count) }!!.editText.setText("1")
        // The price hint carries the currency in parentheses, so the match rebuilds that text from
        // sell_price and G.currency().
        findEdit(popup.window!!.decorView) { it.hintDescText == edit.getString(R.string.sell_price) + " (" + G.currency() + ")" }!!.editText.setText("30")
        click(popup, edit.getString(R.string.add_product_to_list))

        // edtOff is a discount on the whole sell, taken off the total of its rows.
        edit.edtOff.editText.setText("10")
        edit.edtInvoiceNumber.editText.setText("500")
        save(edit)
        // No Rice is in stock: the stock check asks, and the sell is saved without it.
        click(latestDialog(), edit.getString(R.string.save_no_check_inventory))
        Ui.idle()

        // buySellOf reads the first live buy_sell row that names the buyer as buyer or seller, so
        // this test relies on there being only one.
        val id = buySellOf(buyer)
        val sell = DbRecords.getBuySell(id)
        // Worked total: 2 Rice at the seeded 100 is 200, plus 1 Bag at 30 is 230, and the 10 off
        // leaves 220.
        assertEquals(2 * 100.0 + 30.0 - 10.0, sell.amount, 0.001)
        assertEquals(500L, sell.invoiceNumber)
        assertEquals(2, rows("SELECT * FROM in_out WHERE remove = 0 AND buy_sell_id = $id"))
        // The free Bag row is expected to carry no product_id above zero, so this condition picks
        // out the Rice row alone.
        assertEquals(product, long("SELECT product_id FROM in_out WHERE buy_sell_id = $id AND product_id > 0"))
    }

    @Test
    fun aRepeatScanAfterARowIsRemovedRaisesTheScannedRow() {
        Ui.guest()
        val buyer = person("Ali")
        // The barcodes are set by a direct UPDATE because the product helper writes no bar_code
        // column.
        for ((name, code) in listOf("Rice" to "111", "Tea" to "222"))
            G.database().execSQL("UPDATE product SET bar_code = ? WHERE product_id = ?", arrayOf(code, product(name, 100.0)))
        val edit = openNewSell(buyer)
        // The scanner hands each barcode to the list; a new product opens its popup.
        for (code in listOf("111", "222")) {
            // Each code goes to onBarcodeResult with false as its second argument, and the add
            // popup it opens for a new product is confirmed at once.
            edit.listMaker.onBarcodeResult(code, false)
            click(latestDialog(), edit.getString(R.string.add_product_to_list))
        }
        var rice: View = Ui.viewWithText(edit.window.decorView, "Rice")!!
        // This climbs from the Rice label to the row container with id lytItems, since the long
        // click that offers removal sits on the row. If no ancestor has that id, the cast of the
        // root's parent fails.
        while (rice.id != R.id.lytItems) rice = rice.parent as View
        rice.performLongClick()
        click(latestDialog(), edit.getString(R.string.yes))
        // Scanning 222 again must raise the existing Tea row to a count of 2 rather than add a
        // second row. The removed Rice must not come back either.
        edit.listMaker.onBarcodeResult("222", false)
        save(edit)
        click(latestDialog(), edit.getString(R.string.save_no_check_inventory))
        Ui.idle()

        val id = buySellOf(buyer)
        // One live row with output 2 shows that the rescan merged into Tea.
        assertEquals(1, rows("SELECT * FROM in_out WHERE remove = 0 AND buy_sell_id = $id"))
        assertEquals(2L, long("SELECT output FROM in_out WHERE remove = 0 AND buy_sell_id = $id"))
    }

    /**
     * Native graphics mode gives real measured widths, which the width checks below need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aLinesSellPriceSpansItsRowBesideItsNextPriceLine() {
        Ui.guest()
        val buyer = person("Ali")
        product("Rice", 100.0)
        val edit = openNewSell(buyer)
        click(edit, edit.getString(R.string.select_product))
        click(Ui.follow(edit), "Rice")
        val price = findEdit(latestDialog().window!!.decorView) { it.hintDescText == edit.getString(R.string.sell_price) + " (" + G.currency() + ")" }!!
        // The line under the field tells the next price; the field still spans its row and shows the price whole.
        assertTrue(price.txtError.isShown)
        // The EditText must take more than half the field's width. In a 1000 px field it must be
        // over 500 px, so the next-price line cannot squeeze it into a narrow column.
        assertTrue("the field is ${price.editText.width} px of ${price.width}", price.editText.width > price.width / 2)
        assertTrue(Ui.shownWhole(price.editText))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theConsecutiveScansTypeReadsOnItsPopupAndIsKept() {
        Ui.guest()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val edit = openNewSell(person("Ali"))
        click(edit, edit.getString(R.string.scan_barcode))
        click(latestDialog(), edit.getString(R.string.consecutive_scan))
        Ui.tap(edit.findViewById(R.id.scanerSettings))
        // Ui.holding finds the spinner that reads scan_by_delay, the mode shown before the change.
        val spinner = Ui.holding<MySpinner>(latestDialog().window!!.decorView, edit.getString(R.string.scan_by_delay))
        // Each of the spinner's three text views must pass Ui.assertReads.
        for (text in listOf(spinner.textView.mainTextView, spinner.textView.txtDesc, spinner.txtArrow)) Ui.assertReads(text)
        click(spinner, edit.getString(R.string.scan_by_delay))
        click(latestDialog(), edit.getString(R.string.scan_by_volume_key))
        // The chosen mode is kept in G.prefs under isScanByKeyVolumeDown, and the hint under the
        // scanner switches to the volume-down text.
        assertTrue(G.prefs.getBoolean("isScanByKeyVolumeDown", false))
        assertEquals(edit.getString(R.string.click_volume_down_for_scan), edit.findViewById<TextView>(R.id.txtScanerDesc).text.toString())
    }

    @Test
    fun aUsedInvoiceNumberIsRefused() {
        Ui.guest()
        val buyer = person("Ali")
        // An earlier live sell for this buyer already holds invoice number 7.
        DB.insert("buy_sell", arrayListOf(KeyValuePair("buyer_id", "$buyer"), KeyValuePair("seller_id", "-1"), KeyValuePair("invoice_number", "7")), false)
        val edit = openNewSell(buyer)
        edit.edtInvoiceNumber.editText.setText("7")
        save(edit)
        // Refusal shows as two things: the editor stays open, and the buyer still has only the one
        // seeded buy_sell row.
        assertTrue(!edit.isFinishing)
        assertEquals(1, rows("SELECT * FROM buy_sell WHERE buyer_id = $buyer"))
    }


    @Test
    fun aSellIsViewedThenEditedAndDeletedFromItsSheet() {
        Ui.guest()
        // InvoiceTest.sell stores 3 Rice at 100 with an amount of 300. Changing the count to 4
        // below must give 4 × 100 = 400.
        val sellId = InvoiceTest.sell(person("Ali"))
        val home = Ui.start(ActivityListPerson::class.java)
        BuySellRepository.openBuySellActivity(home, sellId)
        val view = Ui.follow(home) as ActivityViewBuySell
        assertNotNull(Ui.viewWithText(view.window.decorView, "Ali"))
        assertNotNull(Ui.viewWithText(view.window.decorView, "Rice"))

        // txtRight opens the sell's action sheet, and edit and remove are picked from it by their
        // text.
        view.findViewById<View>(R.id.txtRight).performClick()
        click(latestDialog(), view.getString(R.string.edit))
        val edit = Ui.follow(view) as ActivityAddOrEditBuySell
        // The row's popup changes the count.
        click(edit, "Rice")
        val popup = latestDialog()
        findEdit(popup.window!!.decorView) { it.hintDescText == edit.getString(R.string.count) }!!.editText.setText("4")
        click(popup, edit.getString(R.string.save_changes))
        save(edit)
        assertEquals(400.0, DbRecords.getBuySell(sellId).amount, 0.001)
        assertEquals(4L, long("SELECT output FROM in_out WHERE buy_sell_id = $sellId"))

        view.findViewById<View>(R.id.txtRight).performClick()
        click(latestDialog(), view.getString(R.string.remove))
        click(latestDialog(), view.getString(R.string.yes))
        Ui.idle()
        // Only rows with remove = 0 count as live here, and the view screen must close once its
        // sell is removed.
        assertEquals(0, rows("SELECT * FROM buy_sell WHERE remove = 0 AND buy_sell_id = $sellId"))
        assertTrue(view.isFinishing)
    }

    @Test
    fun theListMenuCopiesAndPastesRowsAndAnOffAbovePriceIsRefused() {
        Ui.guest()
        val edit = openNewSell(person("Ali"))
        click(edit, edit.getString(R.string.new_row))
        var popup = latestDialog()
        findEdit(popup.window!!.decorView) { it.hintDescText == edit.getString(R.string.name) }!!.editText.setText("Bag")
        findEdit(popup.window!!.decorView) { it.hintDescText == edit.getString(R.string.count) }!!.editText.setText("1")
        findEdit(popup.window!!.decorView) { it.hintDescText == edit.getString(R.string.sell_price) + " (" + G.currency() + ")" }!!.editText.setText("30")
        // An off of 40 on one Bag at 30 is above the row's price, so the popup must stay open with
        // nothing added. An off of 5 is then accepted.
        findEdit(popup.window!!.decorView) { it.hintDescText == edit.getString(R.string.off) + " (" + G.currency() + ")" }!!.editText.setText("40")
        click(popup, edit.getString(R.string.add_product_to_list))
        assertTrue(popup.isShowing)
        assertEquals(0, edit.listMaker.productList.size)
        findEdit(popup.window!!.decorView) { it.hintDescText == edit.getString(R.string.off) + " (" + G.currency() + ")" }!!.editText.setText("5")
        click(popup, edit.getString(R.string.add_product_to_list))
        assertEquals(1, edit.listMaker.productList.size)

        // copy_list followed by paste_list appends a copy of each row, so one row becomes two,
        // both in productList and as child views of lytProductList.
        menu(edit, R.string.copy_list)
        menu(edit, R.string.paste_list)
        assertEquals(2, edit.listMaker.productList.size)
        assertEquals(2, edit.findViewById<ViewGroup>(R.id.lytProductList).childCount)
        menu(edit, R.string.empty_list)
        // Only rows not marked isDeleted are counted, so this check holds whether empty_list drops
        // rows or marks them.
        assertEquals(0, edit.listMaker.productList.count { !it.isDeleted })
    }

    @Test
    fun anUnsavedListIsKeptAsADraftAndRestored() {
        Ui.guest()
        val buyer = person("Ali")
        // The editor is built through a controller rather than Ui.follow, so it can be taken
        // through pause, stop and destroy without saving.
        val controller = Robolectric.buildActivity(ActivityAddOrEditBuySell::class.java, Ui.nextIntent(askNewSell(buyer))).setup()
        val edit = controller.get()
        click(edit, edit.getString(R.string.new_row))
        val popup = latestDialog()
        findEdit(popup.window!!.decorView) { it.hintDescText == edit.getString(R.string.name) }!!.editText.setText("Bag")
        click(popup, edit.getString(R.string.add_product_to_list))
        controller.pause().stop().destroy()

        val again = openNewSell(buyer)
        // Reopening a sell for the same buyer asks about the draft, and yes brings the unsaved Bag
        // row back.
        click(latestDialog(), again.getString(R.string.yes))
        assertEquals(listOf("Bag"), again.listMaker.productList.map { it.name })
    }

    /**
     * Climbs from the list's title to its ExpandableLayout, whose btn2 opens the list menu, then
     * picks the item by its string. The loop fails if no ExpandableLayout sits above the title.
     */
    private fun menu(edit: Activity, item: Int) {
        var list: View? = Ui.viewWithText(edit.window.decorView, edit.getString(R.string.product_or_service_list))
        while (list !is ExpandableLayout) list = list!!.parent as View
        list.btn2.performClick()
        click(latestDialog(), edit.getString(item))
    }

    // ---- steps ----

    /** Taps New sell in the sheet of the buyer's row menu on home; returns home, which starts the sell. */
    private fun askNewSell(buyer: Long): ActivityListPerson {
        val home = Ui.start(ActivityListPerson::class.java)
        var row = Ui.viewWithText(home.recyclerView, Person.getName(buyer))!!
        // The buyer's name is found first, then the view is climbed to the nearest ancestor that
        // holds a txtMenu view.
        while (row.findViewById<View>(R.id.txtMenu) == null) row = row.parent as View
        Ui.tap(row.findViewById(R.id.txtMenu))
        click(latestDialog(), home.getString(R.string.new_sell))
        return home
    }

    /**
     * The cast fails if the screen that home started after new_sell is not the sell editor.
     */
    private fun openNewSell(buyer: Long) = Ui.follow(askNewSell(buyer)) as ActivityAddOrEditBuySell

    private fun save(activity: ActivityAddOrEditBuySell) {
        // The bottom card is the save button. Ui.idle lets queued work run before the caller
        // checks dialogs or the database.
        activity.bottomView.cardView.performClick()
        Ui.idle()
    }

    companion object {
        fun person(name: String): Long {
            // The id is generated first and written explicitly, so the caller gets it without
            // reading it back.
            val id = DB.generateId("person")
            DB.insert("person", arrayListOf(KeyValuePair("person_id", "$id"), KeyValuePair("name", name)), false)
            return id
        }

        fun product(name: String, price: Double): Long {
            val id = DB.generateId("product")
            DB.insert("product", arrayListOf(KeyValuePair("product_id", "$id"), KeyValuePair("name", name),
                KeyValuePair("sell_price", "$price"), KeyValuePair("buy_price", "${price / 2}")), false)
            return id
        }

        fun buySellOf(personId: Long) = long("SELECT buy_sell_id FROM buy_sell WHERE remove = 0 AND (buyer_id = $personId OR seller_id = $personId)")

        /**
         * Returns 0 when the query finds no row, so a missing record reads as id 0 instead of
         * throwing.
         */
        fun long(sql: String): Long = G.database().rawQuery(sql, null).use { if (it.moveToFirst()) it.getLong(0) else 0L }

        /**
         * Returns the cursor's row count, so callers pass SELECT * rather than COUNT(*).
         */
        fun rows(sql: String): Int = G.database().rawQuery(sql, null).use { it.count }

        /**
         * Searches depth first in child order, testing each view before its children. It returns
         * the first MyEditText the predicate accepts, or null.
         */
        fun findEdit(view: View, match: (MyEditText) -> Boolean): MyEditText? {
            if (view is MyEditText && match(view)) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) findEdit(view.getChildAt(i), match)?.let { return it }
            return null
        }
    }
}
