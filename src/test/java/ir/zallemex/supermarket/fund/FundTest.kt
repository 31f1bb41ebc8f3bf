package ir.zallemex.supermarket.fund

import android.app.Activity
import android.view.View
import app.adin.supermarket.R
import fundacc.FundAccTable
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.fund_acc.account.ActivityAddOrEditAccount
import ir.zallemex.supermarket.fund_acc.account.ActivityViewBankAccount
import ir.zallemex.supermarket.fund_acc.deposit.ActivityAddOrEditDeposit
import ir.zallemex.supermarket.fund_acc.fund.ActivityAddOrEditFund
import ir.zallemex.supermarket.fund_acc.fund.ActivityViewFund
import ir.zallemex.supermarket.fund_acc.withdrawal.ActivityAddOrEditWithdrawal
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.activity.ActivityRoot

/** The steps the money tests share: the Financial tab, saving a form, answering a popup. */
object Money {
    /** Enters as a guest, opens the Financial tab from home and picks one of its tabs by title. */
    fun financial(tab: Int): ActivityFinancial {
        // Robolectric keeps statics between tests: drop the last test's open database, as a new process would.
        G.setDatabase(null)
        Ui.guest()
        val home = Ui.start(ActivityListPerson::class.java)
        home.findViewById<View>(R.id.lytFinancial).performClick()
        val fin = Ui.follow(home) as ActivityFinancial
        Ui.click(fin, fin.getString(tab))
        Ui.idle()
        return fin
    }

    /** Presses the centre (save) button of an add / edit screen and lets its work finish. */
    fun save(activity: ActivityRoot) {
        activity.bottomView.cardView.performClick()
        Ui.idle()
    }

    /** Presses the yes button of the latest popup. */
    fun yes() {
        Ui.latestDialog().findViewById<View>(R.id.txtYes).performClick()
        Ui.idle()
    }

    /** The user comes back to the screen: it pauses and resumes, as when the screen above it closes. */
    fun back(activity: Activity) {
        val instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
        instrumentation.callActivityOnPause(activity)
        instrumentation.callActivityOnResume(activity)
        Ui.idle()
    }

    fun sheet(activity: Activity, item: String) {
        Ui.click(Ui.latestDialog(), item)
        Ui.idle()
    }

    /** Clicks the list row whose title starts with the text (the default fund gets a label after it). */
    fun clickRow(activity: Activity, text: String) {
        fun find(v: View): View? {
            if (v is android.widget.TextView && v.text.toString().startsWith(text)) return v
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        var view = find(activity.window.decorView)
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        assertNotNull("no row '$text'", view)
        view!!.performClick()
        Ui.idle()
    }

    /** Opens the default fund from the funds tab and deposits the amount through the fund's sheet. */
    fun depositToTheFund(fin: ActivityFinancial, amount: String): Pair<ActivityViewFund, ActivityAddOrEditDeposit> {
        clickRow(fin, fin.getString(R.string.fund_name) + " : " + fin.getString(R.string.fund))
        val fund = Ui.follow(fin) as ActivityViewFund
        fund.bottomView.txtRight.performClick()
        sheet(fund, fund.getString(R.string.add_new_deposit))
        val deposit = Ui.follow(fund) as ActivityAddOrEditDeposit
        deposit.amountEdit.editText.setText(amount)
        save(deposit)
        return fund to deposit
    }

    /** Withdraws the amount from the open fund through its sheet. */
    fun withdrawFromTheFund(fund: ActivityViewFund, amount: String): ActivityAddOrEditWithdrawal {
        fund.bottomView.txtRight.performClick()
        sheet(fund, fund.getString(R.string.add_new_withdrawal))
        val withdrawal = Ui.follow(fund) as ActivityAddOrEditWithdrawal
        withdrawal.edt_withdrawal.editText.setText(amount)
        save(withdrawal)
        return withdrawal
    }

    fun count(sql: String, vararg args: String): Int {
        val c = G.getDatabase().rawQuery(sql, arrayOf(*args))
        val n = c.count
        c.close()
        return n
    }
}

@RunWith(RobolectricTestRunner::class)
class FundTest {
    @Test
    fun addAFundWithOpeningBalanceThenViewAndEditIt() {
        val fin = Money.financial(R.string.fund)
        fin.findViewById<View>(R.id.btnFab).performClick()
        val add = Ui.follow(fin) as ActivityAddOrEditFund

        // The harmless mistake: an empty name is refused.
        Money.save(add)
        assertFalse(add.isFinishing)
        assertNotNull(Ui.viewWithText(add.window.decorView, add.getString(R.string.fund_name_need)))

        add.fundName.editText.setText("Box")
        add.fundBalance.editText.setText("500")
        Money.save(add)
        assertTrue(add.isFinishing)
        val id = FundAccTable.getLastInsertedId()
        assertEquals("Box", FundAccTable.getName(id))
        assertEquals(FundAccTable.getFundType(), FundAccTable.getType(id))
        assertEquals(500.0, FundAccTable.getBalance(id), 0.001)
        assertEquals(1, Money.count("SELECT * FROM deposit WHERE fund_acc_id = ? AND price = '500.0'", "$id"))

        // The list shows it; its row opens the fund screen with its balance.
        fin.loadData()
        Ui.idle()
        Money.clickRow(fin, fin.getString(R.string.fund_name) + " : Box")
        val view = Ui.follow(fin) as ActivityViewFund
        assertTrue(view.bottomView.txtTitleBottom.text.toString().contains("500"))

        // The card opens the edit screen, which saves the new name.
        view.bottomView.cardView.performClick()
        val edit = Ui.follow(view) as ActivityAddOrEditFund
        assertEquals("Box", edit.fundName.string)
        edit.fundName.editText.setText("Safe")
        Money.save(edit)
        assertEquals("Safe", FundAccTable.getName(id))
    }

    @Test
    fun fundSheetSetsTheDefaultAndRemovesAFundButNeverFund1() {
        val fin = Money.financial(R.string.fund)
        // Fund 1 is seeded on the first visit and cannot be removed.
        ActivityViewFund.showBottomSheet(fin, 1L, 0)
        Money.sheet(fin, fin.getString(R.string.remove))
        assertNotNull(Ui.viewWithText(Ui.latestDialog().window!!.decorView, fin.getString(R.string.delete_fund_forbidin_desc)))
        Money.yes()
        assertFalse(tools.DB.BaseTable.isRemoved("fund_acc", 1L))

        fin.findViewById<View>(R.id.btnFab).performClick()
        val add = Ui.follow(fin) as ActivityAddOrEditFund
        add.fundName.editText.setText("Box")
        Money.save(add)
        val id = FundAccTable.getLastInsertedId()

        val view = Ui.start(ActivityViewFund::class.java, add.intent.putExtra("fund_acc_id", id))
        view.bottomView.txtRight.performClick()
        Money.sheet(view, view.getString(R.string.set_as_def_fund))
        assertEquals(id, FundAccTable.getDefaultFundAccId())

        view.bottomView.txtRight.performClick()
        Money.sheet(view, view.getString(R.string.deposit_withdrawal_report))
        assertEquals(ActivityReport::class.java.name, Ui.next(view))
        view.bottomView.txtRight.performClick()
        Money.sheet(view, view.getString(R.string.edit))
        assertEquals(ActivityAddOrEditFund::class.java.name, Ui.next(view))

        view.bottomView.txtRight.performClick()
        Money.sheet(view, view.getString(R.string.remove))
        Money.yes()
        assertTrue(tools.DB.BaseTable.isRemoved("fund_acc", id))
        // The removed default falls back to fund 1.
        assertEquals(1L, FundAccTable.getDefaultFundAccId())
        assertTrue(view.isFinishing)
    }

    @Test
    fun addABankAccountWithCheckedCardNumberThenViewAndEditIt() {
        val fin = Money.financial(R.string.bank_account)
        fin.findViewById<View>(R.id.btnFab).performClick()
        val add = Ui.follow(fin) as ActivityAddOrEditAccount
        add.accountName.editText.setText("Melli")
        add.ownerName.editText.setText("Ali")
        add.accountBalance.editText.setText("1000")

        // A card number failing the check is refused.
        add.cardNumber.editText.setText("4111 1111 1111 1112")
        Money.save(add)
        assertFalse(add.isFinishing)
        assertNotNull(Ui.viewWithText(add.window.decorView, add.getString(R.string.card_num_not_valid)))

        add.cardNumber.editText.setText("4111 1111 1111 1111")
        Money.save(add)
        assertTrue(add.isFinishing)
        val id = FundAccTable.getLastInsertedId()
        assertEquals("Melli", FundAccTable.getName(id))
        assertEquals(FundAccTable.accountType(), FundAccTable.getType(id))
        assertEquals(1000.0, FundAccTable.getBalance(id), 0.001)

        // The list row opens the bank-account screen with the account fields and the balance.
        fin.loadData()
        Ui.idle()
        Money.clickRow(fin, fin.getString(R.string.account_title) + " : Melli")
        val view = Ui.follow(fin) as ActivityViewBankAccount
        assertNotNull(Ui.viewWithText(view.window.decorView, "Ali"))
        assertNotNull(Ui.viewWithText(view.window.decorView, "4111 1111 1111 1111"))
        assertTrue(view.bottomView.txtTitleBottom.text.toString().contains("1,000") ||
                view.bottomView.txtTitleBottom.text.toString().contains("1000"))

        view.bottomView.cardView.performClick()
        val edit = Ui.follow(view) as ActivityAddOrEditAccount
        assertEquals("Ali", edit.ownerName.string)
        edit.ownerName.editText.setText("Reza")
        Money.save(edit)
        assertTrue(edit.isFinishing)
        assertEquals("Reza", FundAccTable.readString("fund_acc", "owner_name", id))

        // The view's sheet removes the account.
        view.bottomView.txtRight.performClick()
        Money.sheet(view, view.getString(R.string.remove))
        Money.yes()
        assertTrue(tools.DB.BaseTable.isRemoved("fund_acc", id))
        assertTrue(view.isFinishing)
    }

    @Test
    fun oneTableServesFundsAndAccounts() {
        val fin = Money.financial(R.string.fund)
        // The seeded fund 1 opens the fund screen through the table's own navigation.
        FundAccTable.openFund(fin, 1L)
        assertEquals(ActivityViewFund::class.java.name, Ui.next(fin))
        assertEquals(fin.getString(R.string.fund), FundAccTable.getName(1L))
        assertEquals(1L, FundAccTable.getDefaultFundAccId())
        // Stored totals are recomputed from the live deposit and withdrawal rows.
        G.getDatabase().execSQL("INSERT INTO deposit (deposit_id, fund_acc_id, price, remove) VALUES (77, 1, '300', 0)")
        FundAccTable.refreshBalance(1L)
        assertEquals(300.0, FundAccTable.getBalance(1L), 0.001)
    }

    @Test
    fun theFundScreenFollowsEachDepositAndWithdrawalAtOnce() {
        val fin = Money.financial(R.string.fund)
        val (fund, _) = Money.depositToTheFund(fin, "90")
        Money.back(fund)
        assertTrue(fund.bottomView.txtTitleBottom.text.toString().contains("90"))

        // 35 of the 90 just deposited may be withdrawn.
        assertTrue(Money.withdrawFromTheFund(fund, "35").isFinishing)
        Money.back(fund)
        assertTrue(fund.bottomView.txtTitleBottom.text.toString().contains("55"))
    }
}
