/*
 * Drives a receive through its screens under Robolectric. The home screen's bottom card opens a
 * quick-add dialog, and its new-receive choice opens the editor; the saved record is then opened,
 * edited and removed from its view's sheet. After each save the test reads the pay_recive record
 * back and checks the matching price in the deposit table through price(). That way the editor and
 * the deposit row are checked together. The steps must run in order, since each one works on the
 * id made by the save before it.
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
import ir.zallemex.supermarket.person.pay_recive.ActivityViewPayResive
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.ActivityListPerson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.DB.BaseTable
import tools.DB.DatabaseManager
import tools.DB.DbRecords
import tools.UserSession
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive
import tools.my_selector.other.ActivitySelectList

/** Pay / receive: added from the quick-add sheet, viewed, edited and removed from its sheet. */
@RunWith(RobolectricTestRunner::class)
class PayReceiveTest {

    /**
     * Reads the price of the live (remove = 0) row in the given table that belongs to one
     * pay_recive id. With no such row it returns 0.0, which is how the last check shows the
     * deposit row went away with the receive.
     */
    private fun price(table: String, payReciveId: Long): Double {
        val c = G.database.rawQuery("SELECT price FROM $table WHERE pay_recive_id = ? AND remove = 0", arrayOf("$payReciveId"))
        val price = if (c.moveToFirst()) c.getDouble(0) else 0.0
        c.close()
        return price
    }

    @Test
    fun addViewEditAndRemoveAReceive() {
        Ui.guest()
        // The login choice started the home screen: its intent is taken off the queue.
        start(ActivityListPerson::class.java).let { while (Ui.nextIntent(it) != null) Unit }
        // A second home screen is started for the steps below, and addPerson gives back the new
        // person's id.
        val home = start(ActivityListPerson::class.java)
        val personId = addPerson(home, "Sara")

        home.bottomView.cardView.performClick()
        click(latestDialog(), home.getString(R.string.new_recive))
        val add = follow(home) as ActivityAddOrEditPayRecive
        // No amount is refused.
        add.edtPayer.performClick()
        click(follow(add) as ActivitySelectList, "Sara")
        add.bottomView.cardView.performClick()
        idle()
        // The query counts every row for this payer, removed or not, so any row written by the
        // refused save would fail the check.
        G.database.rawQuery("SELECT * FROM pay_recive WHERE payer_id = ?", arrayOf("$personId")).use { assertEquals(0, it.count) }
        add.edtPay.setText("700")
        add.bottomView.cardView.performClick()
        idle()
        assertTrue(add.isFinishing)
        // The saved record is the last pay_recive id. Its receiver is the store's own person, and
        // the 700 is also written as the deposit price.
        val id = DatabaseManager.getLastId("pay_recive")
        val record = DbRecords.findPayRecive(id)
        assertEquals(personId, record.payerId)
        assertEquals(UserSession.STORE_PERSON_ID, record.receiverId)
        assertEquals(700.0, record.amount, 0.0)
        assertEquals(700.0, price("deposit", id), 0.0)

        // openDetails is handed the home activity, so the view is followed from home rather than
        // from the closed editor.
        PayReciveTable.openDetails(home, id)
        val view = follow(home) as ActivityViewPayResive
        assertNotNull(viewWithText(view.window.decorView, "Sara"))
        assertNotNull(viewWithText(view.window.decorView, view.getString(R.string.deposit_to_fund)))

        // txtRight opens the view's action sheet, and each action below starts by tapping it
        // again.
        view.findViewById<View>(R.id.txtRight).performClick()
        click(latestDialog(), view.getString(R.string.edit))
        val edit = follow(view) as ActivityAddOrEditPayRecive
        edit.edtPay.setText("900")
        edit.bottomView.cardView.performClick()
        idle()
        // The edit keeps the same id: both the record amount and its deposit price move from 700
        // to 900.
        assertEquals(900.0, DbRecords.findPayRecive(id).amount, 0.0)
        assertEquals(900.0, price("deposit", id), 0.0)

        view.findViewById<View>(R.id.txtRight).performClick()
        click(latestDialog(), view.getString(R.string.send_transaction_message))
        // The transaction message opens a further dialog. It is dismissed so that the next
        // latestDialog is the sheet opened after it.
        assertTrue(latestDialog().isShowing)
        latestDialog().dismiss()

        view.findViewById<View>(R.id.txtRight).performClick()
        click(latestDialog(), view.getString(R.string.remove))
        click(latestDialog(), view.getString(R.string.yes))
        idle()
        // The record is marked removed, and price() finds no live deposit row, so it falls back to
        // 0.0.
        assertTrue(BaseTable.isRemoved("pay_recive", id))
        assertEquals(0.0, price("deposit", id), 0.0)
    }
}
