/*
 * Describes the pay_recive table and the operations on its rows, all run against the shared
 * G.database. settle stamps a row as settled. When asked to sync, it also adds one linked
 * withdrawal or deposit, depending on which side of the payment the current user is on, and flags
 * the fund account. deleteCascade works in a fixed order: it removes the linked withdrawal and
 * deposit, soft-deletes the row, then re-reads the row to flag its buy_sell and person records.
 * openDetails hands a row id to the details screen.
 */
package ir.zallemex.supermarket.person.pay_recive

import android.app.Activity
import android.content.Intent
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import tools.CursorHelper
import tools.UserSession
import tools.DB.BaseTable
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.DbRecords
import tools.DB.KeyValuePair
import kotlin.math.max

object PayReciveTable : BaseTable() {

    /**
     * amount and off are stored as text, not numbers. is_marketer and the send, remove and
     * must-update flags start at zero.
     */
    override val columns: List<ColumnDef>
        get() {
            return listOf(
                ColumnDef(idColumn, primaryKeyType), ColumnDef("pay_recive_id", integerType),
                ColumnDef("payer_id", integerType), ColumnDef("fund_acc_id", integerType), ColumnDef("receiver_id", integerType),
                ColumnDef("buy_sell_id", integerType), ColumnDef("amount", textType),
                ColumnDef("off", textType), ColumnDef("is_marketer", integerDefaultZeroType),
                ColumnDef("method", textType),
                ColumnDef(infoColumn, textType), ColumnDef(dateTimeColumn, textType),
                ColumnDef(sendToServerColumn, integerDefaultZeroType),
                ColumnDef(updateTimeColumn, textType), ColumnDef(insertTimeColumn, textType),
                ColumnDef(updateByUserColumn, textType), ColumnDef(insertByUserColumn, textType),
                ColumnDef(removeColumn, integerDefaultZeroType), ColumnDef(mustUpdateKey, integerDefaultZeroType)
            )
        }

    // The other names callers use for the members below.
    val instance: PayReciveTable get() = this
    val dateColumn get() = dateTimeColumn
    val remove get() = removeColumn
    fun getNotSendColumn() = removeColumn
    fun getUserNameColumn() = insertByUserColumn
    fun getSyncColumn() = mustUpdateKey
    fun info() = infoColumn
    fun dateTime() = dateTimeColumn
    fun sendToServer() = sendToServerColumn
    fun insertByUser() = insertByUserColumn
    fun updateByUser() = updateByUserColumn
    fun getPayerId(payReciveId: Long) = getPayerCount(payReciveId)

    fun countAll(): Long {
        return DatabaseManager.getLastId("pay_recive")
    }

    /**
     * Delegates to the inherited readLong with the table name, the payer_id column and the given
     * id.
     */
    fun getPayerCount(payerId: Long): Long {
        return readLong("pay_recive", "payer_id", payerId)
    }

    fun getReceiverCount(receiverId: Long): Long {
        return readLong("pay_recive", "receiver_id", receiverId)
    }

    /**
     * The update matches only the row with this pay_recive_id whose info column holds the current
     * user id as text. For example, user 7 matches info '7'. It sets the date, clears remove,
     * blanks info and resets the send flag to 0.
     */
    fun settle(payReciveId: Long, date_time: String, sync: Boolean) {
        G.database.execSQL(
            "UPDATE pay_recive set " + dateTimeColumn + " = ?, " + removeColumn
                    + " = 0, " + infoColumn + " = '' ," + sendToServerColumn + " = 0 WHERE pay_recive_id = " +
                    payReciveId + " AND " + infoColumn + " = ?",
            arrayOf<Any>(date_time, "" + UserSession.userId)
        )

        // Without sync only the row update happens. No withdrawal or deposit is written, and
        // nothing is flagged for update.
        if (!sync)
            return
        val pr = DbRecords.findPayRecive(payReciveId)
        // When both payer and receiver carry the user's flag, only the pay_recive row is flagged.
        // No withdrawal or deposit is added.
        if (pr.payerFlag == UserSession.flagOn && pr.receiverFlag == UserSession.flagOn) {
            markMustUpdate("pay_recive", payReciveId)
        } else if (pr.payerFlag == UserSession.flagOn) {
            // the current user pays: record a withdrawal once
            var c = G.database.rawQuery(
                "SELECT * FROM withdrawal WHERE pay_recive_id = " + payReciveId + " and " + removeColumn + " = 0", null
            )
            // The count check keeps repeated settle calls from adding a second withdrawal. Rows
            // whose remove column is not 0 are not counted, so a removed withdrawal lets a new one
            // be inserted.
            if (c.count == 0) {
                val cv = arrayListOf(
                    KeyValuePair("price", "" + pr.amount),
                    KeyValuePair("pay_recive_id", "" + payReciveId),
                    KeyValuePair("fund_acc_id", "" + pr.fundAccId),
                    KeyValuePair(WithdrawalTable.dateTimeColumn, "" + date_time),
                    KeyValuePair("person_id", "" + pr.receiverFlag)
                )

                DB.insert("withdrawal", cv, true)
            }
            c.close()
        } else if (pr.receiverFlag == UserSession.flagOn) {
            // the current user receives: record a deposit once
            var c = G.database.rawQuery(
                "SELECT * FROM deposit WHERE pay_recive_id = " + payReciveId + " and " + removeColumn + " = 0", null
            )
            // Mirrors the withdrawal branch: a deposit is inserted only when no row with remove =
            // 0 already links to this pay_recive.
            if (c.count == 0) {
                val cv = arrayListOf(
                    KeyValuePair("price", "" + pr.amount),
                    KeyValuePair("pay_recive_id", "" + payReciveId),
                    KeyValuePair("fund_acc_id", "" + pr.fundAccId),
                    KeyValuePair(DepositTable.dateTimeColumn, "" + date_time),
                    KeyValuePair("person_id", "" + pr.payerFlag)
                )

                DB.insert("deposit", cv, true)
            }
            c.close()
        }
        // Runs whenever sync is true, in all three branches and also when neither flag matches.
        markMustUpdate("fund_acc", pr.fundAccId)
    }

    /**
     * Linked rows are removed before the pay_recive row itself. For each of withdrawal and
     * deposit, only the first row with remove = 0 is handled.
     */
    fun deleteCascade(payReciveId: Long, sync: Boolean) {
        run {
            val c = G.database.rawQuery(
                "SELECT withdrawal_id FROM withdrawal WHERE pay_recive_id = " + payReciveId + " and " + removeColumn + " = 0", null
            )

            if (c.moveToFirst()) {
                WithdrawalTable.deleteWithdrawal(CursorHelper.getLongOrZero(c, "withdrawal_id"), true)
            }
            c.close()
        }

        run {
            val c = G.database.rawQuery(
                "SELECT deposit_id FROM deposit WHERE pay_recive_id = " + payReciveId + " and " + removeColumn + " = 0", null
            )

            if (c.moveToFirst()) {
                DepositTable.removeDeposit(CursorHelper.getLongOrZero(c, "deposit_id"), true)
            }
            c.close()
        }

        DB.softDelete("pay_recive", KeyValuePair("pay_recive_id", "" + payReciveId), sync)
        // This query does not filter on remove, so it still finds the row that was just
        // soft-deleted and can read its links.
        val c2 = G.database.rawQuery("SELECT * FROM pay_recive WHERE pay_recive_id = $payReciveId LIMIT 1", null)
        if (c2.moveToFirst()) {
            markMustUpdate("buy_sell", CursorHelper.getLongOrZero(c2, "buy_sell_id"))
            // Only the larger of payer_id and receiver_id is flagged. For example, payer 0 and
            // receiver 12 flags person 12.
            markMustUpdate(
                "person",
                max(CursorHelper.getLongOrZero(c2, "payer_id"), CursorHelper.getLongOrZero(c2, "receiver_id"))
            )
        }
        c2.close()
    }

    /**
     * The id goes in the "pay_recive_id" extra as a Long, so the opened screen must read it under
     * that key and type.
     */
    fun openDetails(activity: Activity, payReciveId: Long) {
        activity.startActivity(
            Intent(activity, ActivityViewPayResive::class.java)
                .putExtra("pay_recive_id", payReciveId)
        )
    }
}
