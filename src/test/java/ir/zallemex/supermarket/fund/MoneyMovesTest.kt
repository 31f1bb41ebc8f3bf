/*
 * Drives the fund, deposit, withdrawal, cost and cost-group screens under Robolectric and checks
 * the database after each step. Every test starts from the Financial tab returned by
 * Money.financial. Each screen an action starts is picked up with Ui.follow, saved with Money.save
 * and confirmed with Money.yes. Balances are read only after Money.back and Ui.idle return to that
 * tab, because the stored totals are recomputed there. Every balance is read from fund 1, which
 * holds nothing at the start of a test.
 */
package ir.zallemex.supermarket.fund

import android.view.View
import app.adin.supermarket.R
import fundacc.FundAccTable
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.cost.ActivityAddOrEditCost
import ir.zallemex.supermarket.cost.ActivityViewCost
import ir.zallemex.supermarket.cost.CostTable
import ir.zallemex.supermarket.cost.group.ActivityAddOrEditCostGroup
import ir.zallemex.supermarket.cost.group.CostGroupTable
import ir.zallemex.supermarket.fund_acc.deposit.ActivityAddOrEditDeposit
import ir.zallemex.supermarket.fund_acc.deposit.ActivityViewDeposit
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.ActivityAddOrEditWithdrawal
import ir.zallemex.supermarket.fund_acc.withdrawal.ActivityViewWithdrawal
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.DB.BaseTable
import tools.DB.DatabaseManager
import tools.my_selector.other.ActivitySelectList

@RunWith(RobolectricTestRunner::class)
class MoneyMovesTest {
    @Test
    fun depositAndWithdrawFromAFundThenViewEditAndDelete() {
        // fin is the screen every later screen is opened from and returned to with Money.back.
        val fin = Money.financial(R.string.fund)
        // A finishing deposit screen means the save of 300 went through and the screen closed
        // itself.
        val (fund, deposit) = Money.depositToTheFund(fin, "300")
        assertTrue(deposit.isFinishing)
        // The last inserted id of the deposit table is this deposit's id, since nothing else
        // inserts a deposit in between.
        val depositId = DatabaseManager.getLastId("deposit")
        assertEquals(1L, DepositTable.countByFundAcc(depositId))

        // Back on the Financial tab the stored totals are recomputed.
        Money.back(fin)
        Ui.idle()
        // One deposit of 300 into fund 1 gives 300; the 0.001 delta allows for double rounding.
        assertEquals(300.0, FundAccTable.getBalance(1L), 0.001)

        assertTrue(Money.withdrawFromTheFund(fund, "100").isFinishing)
        // The count of withdrawals is used as this withdrawal's id.
        val withdrawalId = WithdrawalTable.countWithdrawals()
        Money.back(fin)
        Ui.idle()
        // Worked: 300 deposited minus 100 withdrawn gives 200.
        assertEquals(200.0, FundAccTable.getBalance(1L), 0.001)

        // View the withdrawal, edit its amount from the view's button.
        WithdrawalTable.openWithdrawal(fin, withdrawalId)
        // Ui.follow takes the activity fin started; the cast fails if a different screen was
        // opened.
        val viewW = Ui.follow(fin) as ActivityViewWithdrawal
        assertNotNull(Ui.viewWithText(viewW.window.decorView, fin.getString(R.string.fund)))
        // On the view screens the bottom card button opens the edit screen, while txtRight opens
        // the action sheet.
        viewW.bottomView.cardView.performClick()
        val editW = Ui.follow(viewW) as ActivityAddOrEditWithdrawal
        assertFalse(editW.isFinishing)
        editW.edt_withdrawal.editText.setText("50")
        Money.save(editW)
        assertTrue(editW.isFinishing)
        // The same row is read back by table, column and id, so the edit replaced 100 with 50
        // rather than adding a withdrawal.
        assertEquals(50.0, WithdrawalTable.readDouble("withdrawal", "price", withdrawalId), 0.001)

        // View the deposit and delete it from its sheet.
        DepositTable.openDeposit(fin, depositId)
        val viewD = Ui.follow(fin) as ActivityViewDeposit
        // Before it is removed, the deposit is edited from 300 to 400 through the same card
        // button.
        viewD.bottomView.cardView.performClick()
        val editD = Ui.follow(viewD) as ActivityAddOrEditDeposit
        editD.amountEdit.editText.setText("400")
        Money.save(editD)
        assertTrue(editD.isFinishing)
        assertEquals(400.0, DepositTable.readDouble("deposit", "price", depositId), 0.001)
        // txtRight opens the sheet, Money.sheet picks its remove entry and Money.yes confirms it.
        viewD.bottomView.txtRight.performClick()
        Money.sheet(viewD, viewD.getString(R.string.remove_deposit))
        Money.yes()
        assertTrue(BaseTable.isRemoved("deposit", depositId))
        assertTrue(viewD.isFinishing)
        Money.back(fin)
        Ui.idle()
        // Worked: the removed deposit's 400 no longer counts, so only the 50 withdrawal remains: 0
        // - 50 = -50.
        assertEquals(-50.0, FundAccTable.getBalance(1L), 0.001)
    }

    @Test
    fun addACostFromTheFinancialTabWithTheLowBalanceWarningThenViewAndDelete() {
        val fin = Money.financial(R.string.costs)
        // On the costs sub tab the floating button opens the add-cost screen.
        fin.findViewById<View>(R.id.btnFab).performClick()
        val add = Ui.follow(fin) as ActivityAddOrEditCost

        // The group is picked in the selection list, where a new group can be added.
        add.costGroup.performClick()
        val select = Ui.follow(add) as ActivitySelectList
        // The selection list's add button opens the group add screen.
        select.btnAdd.performClick()
        val group = Ui.follow(select) as ActivityAddOrEditCostGroup
        group.costName.editText.setText("Rent")
        Money.save(group)
        assertTrue(group.isFinishing)
        val groupId = DatabaseManager.getLastId("cost_group")
        assertEquals("Rent", CostGroupTable.getGroupNameById(groupId))
        // Going back and idling lets the list show the new group, so clicking "Rent" picks it,
        // closes the list and fills costGroup.
        Money.back(select)
        Ui.idle()
        Ui.click(select, "Rent")
        assertTrue(select.isFinishing)
        assertEquals("Rent", add.costGroup.string)

        add.costName.editText.setText("Shop rent")
        add.costPrice.editText.setText("700")
        // Setting a 4x4 bitmap makes the save write an image file, which is checked as
        // cost_<id>.jpg below.
        add.bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
        // Fund 1, the default, holds nothing: the save warns first and saves on ok.
        Money.save(add)
        // Worked: fund 1 holds 0, which is below 700, so the save shows the warning dialog and the
        // screen stays open until ok.
        assertFalse(add.isFinishing)
        assertNotNull(Ui.viewWithText(Ui.latestDialog().window!!.decorView, add.getString(R.string.balance_less_then_cost)))
        Money.yes()
        Ui.idle()
        assertTrue(add.isFinishing)
        // The result of nextCostId is taken as the id of the cost just saved.
        val costId = CostTable.nextCostId()
        assertEquals("Shop rent", CostTable.readString("cost", "name", costId))
        assertEquals(groupId, CostTable.readLong("cost", "cost_group_id", costId))
        assertTrue(java.io.File(G.getImageDir(), "cost_$costId.jpg").exists())
        // Saving a cost also writes a withdrawal pointing to it, and that withdrawal draws on fund
        // 1.
        val withdrawalId = WithdrawalTable.findIdByCost(costId)
        assertEquals(1L, WithdrawalTable.findIdByFundAcc(withdrawalId))
        // Worked: 0 - 700 = -700.
        assertEquals(-700.0, FundAccTable.getBalance(1L), 0.001)

        // A withdrawal made by a cost refuses editing.
        val editW = Ui.start(ActivityAddOrEditWithdrawal::class.java,
            android.content.Intent().putExtra("withdrawal_id", withdrawalId))
        // The edit screen closes itself as soon as it starts with this withdrawal's id.
        assertTrue(editW.isFinishing)

        // The cost screen shows it; its sheet deletes it with its withdrawal.
        CostTable.openDetails(fin, costId)
        val view = Ui.follow(fin) as ActivityViewCost
        assertNotNull(Ui.viewWithText(view.window.decorView, "Shop rent"))
        assertNotNull(Ui.viewWithText(view.window.decorView, "Rent"))
        view.bottomView.txtRight.performClick()
        Money.sheet(view, view.getString(R.string.remove_cost))
        Money.yes()
        assertTrue(BaseTable.isRemoved("cost", costId))
        // Removing the cost from its sheet also removes its withdrawal.
        assertTrue(BaseTable.isRemoved("withdrawal", withdrawalId))
        assertTrue(view.isFinishing)
    }

    @Test
    fun editACostAndItsGroup() {
        val fin = Money.financial(R.string.costs)
        fin.findViewById<View>(R.id.btnFab).performClick()
        val add = Ui.follow(fin) as ActivityAddOrEditCost
        add.costName.editText.setText("Tea")
        // A price of 0 is accepted; the test only needs a cost to edit.
        add.costPrice.editText.setText("0")
        Money.save(add)
        val costId = CostTable.nextCostId()

        CostTable.openDetails(fin, costId)
        val view = Ui.follow(fin) as ActivityViewCost
        // The view's card button opens the edit screen filled from the stored cost, so the old
        // name is checked first.
        view.bottomView.cardView.performClick()
        val edit = Ui.follow(view) as ActivityAddOrEditCost
        assertEquals("Tea", edit.costName.string)
        edit.costName.editText.setText("Coffee")
        Money.save(edit)
        assertTrue(edit.isFinishing)
        assertEquals("Coffee", CostTable.readString("cost", "name", costId))

        val group = Ui.start(ActivityAddOrEditCostGroup::class.java)
        // Saving with an empty name is refused, so the group screen stays open.
        Money.save(group)
        assertFalse(group.isFinishing)
        group.costName.editText.setText("Food")
        Money.save(group)
        val groupId = DatabaseManager.getLastId("cost_group")
        // Passing cost_group_id opens the group screen for that group, prefilled with its name.
        val editG = Ui.start(ActivityAddOrEditCostGroup::class.java,
            android.content.Intent().putExtra("cost_group_id", groupId))
        assertEquals("Food", editG.costName.string)
        editG.costName.editText.setText("Drinks")
        Money.save(editG)
        // The rename is stored on the same group row.
        assertEquals("Drinks", CostGroupTable.getGroupNameById(groupId))
    }
}
