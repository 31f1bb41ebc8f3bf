/*
 * Defines the cheque table and the queries built on it: status text and icon for an is_passed
 * code, a buy/sell's cheque total, a person's cheque balance, the people named on cheques,
 * pass-status updates, removal and opening the view screen. The is_passed codes 1, 2 and 3 map to
 * waiting, passed and not passed. Both sums skip code 3 but still count waiting cheques. Removing
 * a cheque soft-deletes it first and then deletes any deposit or withdrawal found for it, passing
 * the same sendToServer flag on.
 */
package ir.zallemex.supermarket.cheque

import android.app.Activity
import android.content.Intent
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import tools.AppUtils.addDecimal
import tools.CursorHelper.Companion.getDouble
import tools.CursorHelper.Companion.getIntOrZero
import tools.CursorHelper.Companion.getLongOrZero
import tools.activity.ActivityRoot
import tools.DB.BaseTable
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.KeyValuePair
import kotlin.math.max

object Cheque : BaseTable() {

    // The other names callers use for the members below.
    val instance: Cheque get() = this
    /**
     * JvmName keeps this getter from clashing on the JVM with getNextId(), which it calls.
     */
    @get:JvmName("nextIdValue") val nextId get() = getNextId()
    /**
     * getNotSendColumn returns removeColumn, userColumn the inserting-user column, searchColumn
     * the info column and orderColumn the id column.
     */
    fun getNotSendColumn() = removeColumn
    fun userColumn() = insertByUserColumn
    fun searchColumn() = infoColumn
    fun orderColumn() = idColumn

    override val columns: List<ColumnDef>
        get() = listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("cheque_id", integerType),
            ColumnDef("fund_acc_id", integerType),
            ColumnDef("payer_id", integerType),
            ColumnDef("receiver_id", integerType),
            ColumnDef("amount", textType),
            ColumnDef("name", textType),
            ColumnDef("cheque_number", textType),
            ColumnDef("bank_name", textType),
            ColumnDef("pay_for", textType),
            ColumnDef("buy_sell_id", integerType),
            ColumnDef("transfer_to_id", integerType),
            ColumnDef("transfer_date_time", textType),
            ColumnDef("due_date", textType),
            ColumnDef("is_passed", integerType),
            ColumnDef(dateTimeColumn, textType),
            ColumnDef(infoColumn, textType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType),
            ColumnDef(tableHelper.dirtyColumn(), integerDefaultZeroType)
        )

    /**
     * The strings come from ActivityRoot.currentActivity, so one must be set; codes other than 1
     * to 3 give an empty string.
     */
    fun getStatusText(is_passed: Int): String {
        return when (is_passed) {
            2 -> ActivityRoot.currentActivity.getString(R.string.passed)
            1 -> ActivityRoot.currentActivity.getString(R.string.waiting)
            3 -> ActivityRoot.currentActivity.getString(R.string.not_passed)
            else -> return ""
        }
    }

    /**
     * Sums amount over live cheques tied to this buy/sell and skips code 3, so passed and waiting
     * cheques both count; with no rows the result is 0.0.
     */
    fun getTotalAmount(buy_sell_id: Long): Double {
        val cursor = G.getDatabase()
            .rawQuery("SELECT * FROM cheque WHERE  buy_sell_id = '$buy_sell_id' AND remove = 0", null)
        var total = 0.0

        while (cursor.moveToNext()) {
            val is_passed = cursor.getIntOrZero("is_passed")
            if (is_passed != 3) {
                total = addDecimal(total, cursor.getDouble("amount"))
            }
        }
        cursor.close()
        return total
    }

    /**
     * Reads in one pass every cheque on which the person is payer, receiver or transferee.
     */
    fun getBalance(personId: Long): Double {
        val cursor = G.getDatabase()
            .rawQuery(
                "SELECT * FROM cheque WHERE (payer_id = '$personId' or receiver_id = '$personId' or " +
                        "transfer_to_id = '$personId') AND remove = 0", null
            )
        var total = 0.0
        while (cursor.moveToNext()) {
            val is_passed = cursor.getIntOrZero("is_passed")
            if (is_passed != 3) {
                val payer_id = cursor.getLongOrZero("payer_id")
                val receiver_id = cursor.getLongOrZero("receiver_id")
                val transfer_to_id = cursor.getLongOrZero("transfer_to_id")
                // A transfer to this person always adds the amount. Otherwise the sign follows
                // which columns are filled, not which one holds personId: payer only gives minus
                // the amount, receiver only gives plus it, and both together cancel out. Example:
                // 500 with payer 7 and receiver 0 moves person 7's balance by -500.
                when {
                    transfer_to_id == personId -> {
                        total = addDecimal(total, cursor.getDouble("amount"))
                    }
                    else -> {
                        if (payer_id > 0) total = addDecimal(total,-cursor.getDouble("amount"))
                        if (receiver_id > 0) total = addDecimal(total,cursor.getDouble("amount"))
                    }
                }
            }
        }
        cursor.close()
        return total
    }

    /**
     * Stamps the update time in epoch milliseconds and sets sendToServerColumn back to 0 alongside
     * the new status.
     */
    fun updatePassStatus(chequeId: Long, passStatus: Int) {
        G.getDatabase().execSQL(
            "UPDATE cheque SET is_passed = $passStatus , " +
                    "$updateTimeColumn = ${System.currentTimeMillis()} ," +
                    "$sendToServerColumn = 0 " +
                    "WHERE cheque_id = $chequeId"
        )
    }

    /**
     * Each live cheque adds the larger of payer_id and receiver_id, which is the one that is set
     * when the other is zero, plus transfer_to_id if it is set; the list can repeat ids.
     */
    fun getOwnerIds(): ArrayList<Long> {
        val cursor = G.getDatabase()
            .rawQuery("SELECT payer_id , receiver_id, transfer_to_id FROM cheque WHERE remove = 0", null)
        var ids = arrayListOf<Long>()
        while (cursor.moveToNext()) {
            val transfer_to_id = cursor.getLongOrZero("transfer_to_id")
            ids.add(max(cursor.getLongOrZero("payer_id"), cursor.getLongOrZero("receiver_id")))
            if (transfer_to_id > 0) ids.add(transfer_to_id)
        }
        cursor.close()
        return ids
    }

    fun getNextId(): Long {
        return DatabaseManager.getLastId("cheque")
    }

    /**
     * The cheque is deleted first; then the linked deposit and withdrawal are looked up, and only
     * ids above 0 are deleted.
     */
    fun removeCheque(chequeId: Long, sendToServer: Boolean) {
        DB.softDelete("cheque", KeyValuePair("cheque_id", "$chequeId"), sendToServer)
        val depositId = DepositTable.getLastDepositIdByCheque(chequeId)
        val withdrawalId = WithdrawalTable.findIdByCheque(chequeId)
        if (depositId > 0) DepositTable.deleteDeposit(depositId,sendToServer)
        if (withdrawalId > 0) WithdrawalTable.deleteWithdrawal(withdrawalId,sendToServer)
    }

    /**
     * Passes the id under the extra key cheque_id.
     */
    fun openCheque(activity: Activity, chequeId: Long) {
        activity.startActivity(
            Intent(
                activity, ActivityViewCheque::class.java
            ).putExtra("cheque_id", chequeId)
        )
    }

    /**
     * Uses the same codes as getStatusText but maps them to icon strings; any other code gives an
     * empty string.
     */
    fun getPassIcon(pass_status: Int): String {
        return when (pass_status) {
            2 -> ActivityRoot.currentActivity.getString(R.string.ic_lin_tick)
            1 -> ActivityRoot.currentActivity.getString(R.string.ic_pass_later)
            3 -> ActivityRoot.currentActivity.getString(R.string.ic_not_passed)
            else -> ""
        }
    }

}
