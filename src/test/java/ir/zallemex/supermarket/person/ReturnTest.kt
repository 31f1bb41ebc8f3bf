/*
 * Robolectric tests for returns from sale. The first test builds a return from the person's sheet
 * by putting a product row straight into the line maker, then views, edits and removes it. The
 * others sell 4 Tea at 120 by writing database rows, then return Tea through the transactions
 * list. They check that a count past the sold 4 is refused and that saved lines stay joined to the
 * sold in_out row. The private steps at the end share the flow: openReturn, then addSoldLine or
 * editLine, which both confirm a count in the latest popup, then save.
 */
package ir.zallemex.supermarket.person

import android.view.View
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.Ui.click
import ir.zallemex.supermarket.Ui.follow
import ir.zallemex.supermarket.Ui.idle
import ir.zallemex.supermarket.Ui.latestDialog
import ir.zallemex.supermarket.Ui.start
import ir.zallemex.supermarket.Ui.viewWithText
import ir.zallemex.supermarket.back_from_buy_sale.ActivityAddOrEditProductBack
import ir.zallemex.supermarket.back_from_buy_sale.ActivityViewBackFromBuySell
import ir.zallemex.supermarket.back_from_buy_sale.BackFromBuySell
import ir.zallemex.supermarket.buysell.BuySellTest
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.person.person.ActivityViewPerson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.DB.BaseTable
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.KeyValuePair
import tools.UserSession

/** Returns: a return from sale added from the person's sheet with the line editor, viewed, edited, removed. */
@RunWith(RobolectricTestRunner::class)
class ReturnTest {

    @Test
    fun addViewEditAndRemoveAReturnFromSale() {
        Ui.guest()
        // The login choice started the home screen: its intent is taken off the queue.
        start(ActivityListPerson::class.java).let { while (Ui.nextIntent(it) != null) Unit }
        // Tea is written at 50 for both selling and buying, so one returned unit gives an amount
        // of 50.
        DB.insert("product", arrayListOf(KeyValuePair("name", "Tea"), KeyValuePair("sell_price", "50"), KeyValuePair("buy_price", "50")), true)
        val productId = DatabaseManager.getLastId("product")
        val home = start(ActivityListPerson::class.java)
        val personId = addPerson(home, "Sara")

        val view = start(ActivityViewPerson::class.java, android.content.Intent().putExtra("person_id", personId))
        view.bottomView.txtRight.performClick()
        click(latestDialog(), view.getString(R.string.return_product))
        click(latestDialog(), view.getString(R.string.back_from_sell))
        val add = follow(view) as ActivityAddOrEditProductBack
        assertTrue(add.isBackFromSell)
        // The line is made on the UI thread from the id text "product" plus the product id,
        // without going through the product picker.
        add.runOnUiThread { add.listMaker.createRowFromItemId("product$productId") }
        add.edtInfo.setText("broken")
        add.bottomView.cardView.performClick()
        idle()
        assertTrue(add.isFinishing)
        // nextId is read as the id of the return just saved.
        val id = BackFromBuySell.nextId
        assertEquals(personId, BackFromBuySell.getBuyerId(id))
        assertEquals(UserSession.STORE_PERSON_ID, BackFromBuySell.getSellerId(id))
        // The returned unit is written as input 1.0 in in_out, tied to this return and this
        // product.
        G.database.rawQuery("SELECT input FROM in_out WHERE back_buy_sell_id = ? AND product_id = ?", arrayOf("$id", "$productId")).use {
            assertTrue(it.moveToFirst())
            assertEquals(1.0, it.getDouble(0), 0.0)
        }
        // One unit at 50 gives the return an amount of 50.
        assertEquals(50.0, BackFromBuySell.readDouble("back_buy_sell", "amount", id), 0.0)

        BackFromBuySell.openBackBuySell(home, id)
        val show = follow(home) as ActivityViewBackFromBuySell
        assertNotNull(viewWithText(show.window.decorView, "Sara"))
        assertNotNull(viewWithText(show.window.decorView, "broken"))

        show.bottomView.txtRight.performClick()
        click(latestDialog(), show.getString(R.string.edit))
        val edit = follow(show) as ActivityAddOrEditProductBack
        // The editor reloads the one saved line.
        assertEquals(1, edit.listMaker.productList.size)
        edit.edtInfo.setText("wet")
        edit.bottomView.cardView.performClick()
        idle()
        assertEquals("wet", BackFromBuySell.readString("back_buy_sell", BackFromBuySell.infoColumn, id))

        show.bottomView.txtRight.performClick()
        click(latestDialog(), show.getString(R.string.remove))
        click(latestDialog(), show.getString(R.string.yes))
        idle()
        // The return is marked removed and its view closes.
        assertTrue(BaseTable.isRemoved("back_buy_sell", id))
        assertTrue(show.isFinishing)
    }

    @Test
    fun aReturnFromTheTransactionsListIsHeldToTheSoldLine() {
        Ui.guest()
        val personId = BuySellTest.person("Sara")
        soldTea(personId)

        // 5 of the 4 sold is refused.
        var add = returnFromTransactions(personId, "5")
        assertRefusedForTea(add)

        // 2 of them are credited at the sold price.
        add = returnFromTransactions(personId, "2")
        assertTrue(add.isFinishing)
        // 2 × 120 = 240: the return uses the sold fee of 120, not the catalogue price of 80.
        assertEquals(2 * 120.0, BackFromBuySell.readDouble("back_buy_sell", "amount", BackFromBuySell.nextId), 0.0)
    }

    @Test
    fun aLineAddedWhileEditingAReturnIsSavedBesideTheOthers() {
        Ui.guest()
        val personId = BuySellTest.person("Sara")
        soldTea(personId)
        returnFromTransactions(personId, "1")
        val id = BackFromBuySell.nextId

        val edit = editReturn(id)
        // The line shows the main unit it was returned in.
        assertNotNull(viewWithText(edit.window.decorView, "kg"))
        addSoldLineAndSave(edit, "1")
        // Only live lines of this return are counted: the first saved line plus the one added in
        // the editor make 2.
        assertEquals(2, BuySellTest.rows("SELECT * FROM in_out WHERE remove = 0 AND back_buy_sell_id = $id"))
    }

    @Test
    fun aLineEditedInItsPopupIsStillHeldToTheSoldLine() {
        Ui.guest()
        val personId = BuySellTest.person("Sara")
        soldTea(personId)
        // The sold in_out row, the last one soldTea wrote, which returned lines must point back
        // to.
        val soldLine = DatabaseManager.getLastId("in_out")

        // A saved return of 2, edited to 9 of the 4 sold, is refused.
        returnFromTransactions(personId, "2")
        val edit = editReturn(BackFromBuySell.nextId)
        editLine(edit, "9")
        save(edit)
        assertRefusedForTea(edit)
        latestDialog().dismiss()

        // An unsaved line of 1, edited to 7, is refused; edited to 2 it is saved, still joined to the sold line.
        val add = openReturn(personId)
        addSoldLine(add, "1")
        editLine(add, "7")
        save(add)
        assertRefusedForTea(add)
        latestDialog().dismiss()
        editLine(add, "2")
        save(add)
        assertTrue(add.isFinishing)
        // The saved line's back_attach_id is the sold row's id, and its input is the final 2, not
        // the refused 7.
        G.database.rawQuery("SELECT back_attach_id, input FROM in_out WHERE back_buy_sell_id = ?", arrayOf("${BackFromBuySell.nextId}")).use {
            assertTrue(it.moveToFirst())
            assertEquals(soldLine, it.getLong(0))
            assertEquals(2.0, it.getDouble(1), 0.0)
        }
    }

    // ---- steps ----

    /** The refusal names the product that was returned past its sold count, and the screen stays open. */
    private fun assertRefusedForTea(add: ActivityAddOrEditProductBack) {
        val message = add.getString(R.string.back_count_large_then_sell)
        // The message holds a # where the product name goes, so the refusal for Tea is searched
        // for with # replaced by "Tea".
        assertTrue(message.contains("#"))
        assertNotNull(viewWithText(latestDialog().window!!.decorView, message.replace("#", "Tea")))
        assertFalse(add.isFinishing)
    }

    /** Tea (in kg, with a sub unit) at 80 in the catalogue, 4 sold to the person at 120. */
    private fun soldTea(personId: Long) {
        // Tea has kg as its main unit and g as its sub unit, with a zarib of 1000. One in_out row
        // gives it an output of 4 to the person, with fee and price both 120.
        DB.insert("product", arrayListOf(KeyValuePair("name", "Tea"), KeyValuePair("sell_price", "80"),
            KeyValuePair("unit", "kg"), KeyValuePair("unit_sub", "g"), KeyValuePair("zarib", "1000")), false)
        DB.insert("in_out", arrayListOf(KeyValuePair("product_id", "${DatabaseManager.getLastId("product")}"), KeyValuePair("fee", "120"),
            KeyValuePair("price", "120"), KeyValuePair("output", "4"), KeyValuePair("person_id", "$personId")), false)
    }

    /** Opens a return from sale from the person's sheet, picks the sold line and saves the given count. */
    private fun returnFromTransactions(personId: Long, count: String): ActivityAddOrEditProductBack {
        val add = openReturn(personId)
        addSoldLineAndSave(add, count)
        return add
    }

    private fun openReturn(personId: Long): ActivityAddOrEditProductBack {
        val view = start(ActivityViewPerson::class.java, android.content.Intent().putExtra("person_id", personId))
        view.bottomView.txtRight.performClick()
        click(latestDialog(), view.getString(R.string.return_product))
        click(latestDialog(), view.getString(R.string.back_from_sell))
        return follow(view) as ActivityAddOrEditProductBack
    }

    /** Opens the saved return's view and its editor from the view's sheet. */
    private fun editReturn(id: Long): ActivityAddOrEditProductBack {
        val show = start(ActivityViewBackFromBuySell::class.java, android.content.Intent().putExtra("back_buy_sell_id", id))
        show.bottomView.txtRight.performClick()
        click(latestDialog(), show.getString(R.string.edit))
        return follow(show) as ActivityAddOrEditProductBack
    }

    private fun addSoldLine(add: ActivityAddOrEditProductBack, count: String) {
        // Tea is picked from the sold transactions list rather than the catalogue. The later check
        // on back_attach_id shows the line is joined to the sold row.
        click(add, add.getString(R.string.select_from_transactions_list))
        click(follow(add), "Tea")
        setCountAndConfirm(add, count, R.string.add_product_to_list)
    }

    /** Taps the Tea line, which opens its popup, and saves the count there. */
    private fun editLine(add: ActivityAddOrEditProductBack, count: String) {
        click(add, "Tea")
        setCountAndConfirm(add, count, R.string.save_changes)
    }

    private fun setCountAndConfirm(add: ActivityAddOrEditProductBack, count: String, button: Int) {
        val popup = latestDialog()
        // The count box is the edit whose hint reads "kg", the main unit. The !! fails if the
        // popup has no such box.
        BuySellTest.findEdit(popup.window!!.decorView) { it.hintDescText == "kg" }!!.editText.setText(count)
        // The confirm button differs by step: add_product_to_list for a new line, save_changes for
        // an edited one.
        click(popup, add.getString(button))
    }

    private fun save(add: ActivityAddOrEditProductBack) {
        add.bottomView.cardView.performClick()
        idle()
    }

    private fun addSoldLineAndSave(add: ActivityAddOrEditProductBack, count: String) {
        addSoldLine(add, count)
        save(add)
    }
}
