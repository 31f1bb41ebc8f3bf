/*
 * Runs the cheque flow in a guest session from the home screen. It adds a received cheque and a
 * paid cheque from the quick-add sheet, checks the Financial tab lists one, and edits it. It then
 * passes both cheques and removes the received one. The effects of passing and removing are
 * checked in the deposit and withdrawal tables by cheque_id, using the count helper that queries
 * the database directly. The received cheque's view screen stays open throughout, so later sheet
 * actions act on it.
 */
package ir.zallemex.supermarket.person

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.Ui.click
import ir.zallemex.supermarket.Ui.follow
import ir.zallemex.supermarket.Ui.idle
import ir.zallemex.supermarket.Ui.latestDialog
import ir.zallemex.supermarket.Ui.start
import ir.zallemex.supermarket.cheque.ActivityAddOrEditCheque
import ir.zallemex.supermarket.cheque.ActivityViewCheque
import ir.zallemex.supermarket.cheque.Cheque
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.person.person.ActivityListPerson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.DB.BaseTable
import tools.DB.DbRecords
import tools.UserSession
import tools.my_selector.other.ActivitySelectList

/** Cheques: received and paid cheques added from the quick-add sheet, edited, passed and removed. */
@RunWith(RobolectricTestRunner::class)
class ChequeTest {

    /**
     * The arguments are turned into strings as rawQuery needs, the cursor is closed by use, and
     * the row count is returned for the caller to assert on.
     */
    private fun count(sql: String, vararg args: Any): Int =
        G.database.rawQuery(sql, args.map { "$it" }.toTypedArray()).use { it.count }

    /** Adds a cheque from the home screen's quick-add sheet; the person is picked in the person list. */
    private fun addCheque(home: ActivityListPerson, item: Int, amount: String, paid: Boolean): Long {
        home.bottomView.cardView.performClick()
        click(latestDialog(), home.getString(item))
        val add = follow(home) as ActivityAddOrEditCheque
        (if (paid) add.reciverName else add.payerName).performClick()
        click(follow(add) as ActivitySelectList, "Sara")
        add.chequePrice.setText(amount)
        add.bottomView.cardView.performClick()
        idle()
        assertTrue(add.isFinishing)
        // The result of getNextId is taken as the id of the cheque just saved.
        return Cheque.getNextId()
    }

    /** Clicks the list row whose text starts with the given text (the row shows name and balance). */
    private fun clickRowStarting(select: ActivitySelectList, text: String) {
        // A depth-first search that returns the first TextView whose text starts with the given
        // text.
        fun find(v: View): View? = if (v is TextView && v.text.toString().startsWith(text)) v
        else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) } else null
        var row = find(select.window.decorView)
        // Walks up to the nearest ancestor with a click listener, because the row handles the
        // click and its text does not; the !! throws if no such ancestor exists.
        while (row != null && !row.hasOnClickListeners()) row = row.parent as? View
        row!!.performClick()
    }

    @Test
    fun addEditPassAndRemoveCheques() {
        Ui.guest()
        // The login choice started the home screen: its intent is taken off the queue.
        start(ActivityListPerson::class.java).let { while (Ui.nextIntent(it) != null) Unit }
        val home = start(ActivityListPerson::class.java)
        val personId = addPerson(home, "Sara")

        val received = addCheque(home, R.string.recived_cheque, "2000", paid = false)
        DbRecords.loadCheque(received).let {
            assertEquals(personId, it.payerId)
            // The store person is the receiver and Sara is the payer.
            assertEquals(UserSession.STORE_PERSON_ID, it.receiverId)
            assertEquals(2000.0, it.amount, 0.0)
        }

        // The Financial tab lists it under Cheque.
        home.findViewById<View>(R.id.lytFinancial).performClick()
        val financial = follow(home) as ActivityFinancial
        click(financial, financial.getString(R.string.cheque))
        idle()
        // Only the received cheque exists so far, so the Cheque filter shows one item.
        assertEquals(1, financial.visibleItems.size)

        // Edit from the view's sheet.
        Cheque.openCheque(home, received)
        val view = follow(home) as ActivityViewCheque
        view.bottomView.txtRight.performClick()
        click(latestDialog(), view.getString(R.string.edit))
        val edit = follow(view) as ActivityAddOrEditCheque
        edit.bankName.setText("Melli")
        edit.bottomView.cardView.performClick()
        idle()
        assertEquals("Melli", DbRecords.loadCheque(received).bankName)

        // Passing a received cheque deposits it into the picked fund.
        click(view, view.getString(R.string.cheque_passed))
        click(latestDialog(), view.getString(R.string.yes))
        // After yes a fund list opens; the fund's row starts with the fund's name, followed by its
        // balance.
        clickRowStarting(follow(view) as ActivitySelectList, view.getString(R.string.fund))
        idle()
        // Exactly one live deposit carries the cheque's id and its amount of 2000.
        assertEquals(1, count("SELECT * FROM deposit WHERE cheque_id = ? AND price = 2000.0 AND remove = 0", received))
        // isPassed reads 2 after the cheque has been passed.
        assertEquals(2, DbRecords.loadCheque(received).isPassed)

        // Passing a paid cheque writes a withdrawal.
        val paid = addCheque(home, R.string.payed_cheque, "300", paid = true)
        assertEquals(UserSession.STORE_PERSON_ID, DbRecords.loadCheque(paid).payerId)
        // The paid cheque's view is opened directly with its id as an extra.
        val paidView = start(ActivityViewCheque::class.java, Intent().putExtra("cheque_id", paid))
        click(paidView, paidView.getString(R.string.cheque_passed))
        click(latestDialog(), paidView.getString(R.string.yes))
        // No fund list is followed here: passing a paid cheque goes straight to the withdrawal.
        idle()
        assertEquals(1, count("SELECT * FROM withdrawal WHERE cheque_id = ? AND remove = 0", paid))

        // Removing the received cheque removes its deposit.
        view.bottomView.txtRight.performClick()
        click(latestDialog(), view.getString(R.string.remove))
        click(latestDialog(), view.getString(R.string.yes))
        idle()
        assertTrue(BaseTable.isRemoved("cheque", received))
        // No live deposit still points to the removed cheque.
        assertEquals(0, count("SELECT * FROM deposit WHERE cheque_id = ? AND remove = 0", received))
        assertTrue(view.isFinishing)
    }
}
