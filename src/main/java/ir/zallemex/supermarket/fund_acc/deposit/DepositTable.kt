/*
 * Describes the deposit table's columns for BaseTable and holds its queries. It finds the latest
 * deposit for a cheque or a pay/receive record, counts deposits by fund account, builds a reason
 * text and soft-deletes a deposit. Every SELECT here skips rows whose remove flag is nonzero.
 * Removal reads the row's fund account and person first, then marks both for update through
 * tableHelper.
 */
package ir.zallemex.supermarket.fund_acc.deposit

import android.app.Activity
import android.content.Intent

import app.adin.supermarket.R

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.person.person.Person

import tools.CursorHelper
import tools.DB.BaseTable
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.activity.ActivityRoot

object DepositTable: BaseTable() {
    val idKey = idColumn
    val removeKey = removeColumn
    /**
     * instance is just the object itself, and deleteDeposit only forwards to removeDeposit.
     */
    val instance get() = this
    fun deleteDeposit(depositId: Long, isSilent: Boolean) = removeDeposit(depositId, isSilent)

    /**
     * The getter builds a new list on each access. Price is declared as text, and
     * ActivityViewDeposit reads it back with CursorHelper.getDouble.
     */
    override val columns: List<ColumnDef> get() {
        return listOf(
            ColumnDef(idKey, primaryKeyType),
            ColumnDef("deposit_id", integerType),
            ColumnDef("fund_acc_id", integerType),
            ColumnDef("price"  ,textType),
            ColumnDef("person_id"  ,integerType),
            ColumnDef("pay_recive_id"  ,integerType),
            ColumnDef("cheque_id"  ,integerType),
            ColumnDef(dateTimeColumn ,textType),
            ColumnDef(infoColumn ,textType),
            ColumnDef(sendToServerColumn ,integerDefaultZeroType),
            ColumnDef(updateTimeColumn,textType),
            ColumnDef(insertTimeColumn,textType),
            ColumnDef(updateByUserColumn,textType),
            ColumnDef(insertByUserColumn,textType),
            ColumnDef(removeKey, integerDefaultZeroType),
            ColumnDef(tableHelper.mustUpdateKey, integerDefaultZeroType))
    }

    /**
     * With no ORDER BY, "last" is the final row of the result as the query returns it. Returns 0
     * when no live deposit has this cheque.
     */
    fun getLastDepositIdByCheque(chequeId: Long) : Long{
        val sql = "SELECT * FROM deposit WHERE cheque_id = $chequeId AND $removeKey = 0"
        val cursor = G.db().rawQuery(sql, null)

        if (cursor.moveToLast()) {
            val id = CursorHelper.getLongOrZero(cursor, "deposit_id")
            cursor.close()
            return id
        }

        cursor.close()

        return 0
    }

    /**
     * Same lookup by pay_recive_id, returning 0L when nothing matches.
     */
    fun getLastDepositIdByPayRecive(payReciveId: Long) :Long {
        val sql = "SELECT * FROM deposit WHERE pay_recive_id = $payReciveId AND $removeKey = 0"
        val cursor = G.db().rawQuery(sql, null)

        val id = if (cursor.moveToLast())
            CursorHelper.getLongOrZero(cursor, "deposit_id")
        else
            0L

        cursor.close()

        return id
    }

    /**
     * Hands the table name, the fund_acc_id column and the id to BaseTable.readLong.
     */
    fun countByFundAcc(fundAccId: Long) : Long{
        return readLong("deposit","fund_acc_id", fundAccId)
    }

    /**
     * A pay/receive link wins over a cheque link. For example, pay_recive_id 5 with cheque_id 9
     * gives the "received from" text plus the person's name. A missing row, or both ids at zero,
     * gives "". The strings come from the current activity's resources.
     */
    fun getDescription(depositId: Long) : String{

        val sql = "SELECT * FROM deposit WHERE deposit_id = $depositId AND $removeKey = 0"

        val cursor = G.db().rawQuery(sql, null)

        var personId: Long = 0L
        var payReciveId: Long = 0L
        var chequeId: Long = 0L

        if (cursor.moveToLast()) {
            personId = CursorHelper.getLongOrZero(cursor, "person_id")
            payReciveId = CursorHelper.getLongOrZero(cursor, "pay_recive_id")
            chequeId = CursorHelper.getLongOrZero(cursor, "cheque_id")
        }

        cursor.close()

        return if (payReciveId > 0L)
            ActivityRoot.getCurrentActivity().getString(R.string.recived) + " " + ActivityRoot.getCurrentActivity().getString(R.string.from)  + " " + Person.getPersonName( personId)
        else if (chequeId > 0L)
            ActivityRoot.getCurrentActivity().getString(R.string.cheque) + " " +  ActivityRoot.getCurrentActivity().getString(R.string.from)  + " " +Person.getPersonName( personId)
        else ""

    }

    /**
     * The fund account and person are read before the soft delete so they can be marked afterward.
     * If no live row matches, both stay 0 and are passed as 0.
     */
    fun removeDeposit(depositId: Long, isSilent: Boolean) {

        val sql = "SELECT * FROM deposit WHERE deposit_id = $depositId AND $removeKey = 0"

        val cursor = G.db().rawQuery(sql, null)

        var fundAccId: Long = 0
        var personId: Long = 0
        if (cursor.moveToLast()) {
            fundAccId = CursorHelper.getLongOrZero(cursor, "fund_acc_id")
            CursorHelper.getLongOrZero(cursor, "pay_recive_id")

            personId = CursorHelper.getLongOrZero(cursor, "person_id")
        }

        cursor.close()

        // Matches on deposit_id and passes isSilent through unchanged.
        DB.softDelete("deposit", KeyValuePair("deposit_id", "" + depositId), isSilent)

        tableHelper.markMustUpdate("fund_acc", fundAccId)
        tableHelper.markMustUpdate("person", personId)
    }

    /**
     * Uses the same "deposit_id" extra that ActivityViewDeposit.onCreate reads.
     */
    fun openDeposit(activity: Activity, depositId: Long) {
        activity.startActivity(Intent(activity, ActivityViewDeposit::class.java).putExtra("deposit_id", depositId))
    }

}
