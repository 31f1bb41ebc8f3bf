/*
 * Defines the withdrawal table's columns and the queries other screens use to find, describe, open
 * and delete withdrawals. Every query here ignores rows whose remove column is not 0. The find
 * methods read the last row of the cursor and return 0 when nothing matches. deleteWithdrawal
 * reads the linked fund account and person before the soft delete, then passes those ids to
 * tableHelper.markMustUpdate.
 */
package ir.zallemex.supermarket.fund_acc.withdrawal

import android.app.Activity
import android.content.Intent

import app.adin.supermarket.R

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.person.person.Person

import tools.CursorHelper
import tools.DB.BaseTable
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.KeyValuePair
import tools.activity.ActivityRoot

object WithdrawalTable : BaseTable(){
        val instance get() = this

        fun findIdByFundAcc(fundAccId: Long): Long { return readLong("withdrawal", "fund_acc_id", fundAccId) }

        fun countWithdrawals(): Long { return DatabaseManager.getLastId("withdrawal") }


        /**
         * Returns a short label for what the withdrawal paid, checked in the order pay/receive,
         * cheque, cost. For example, pay_recive_id 5 with person_id 7 gives the pay string, the
         * to2 string and the name of person 7, joined by spaces. With no link or no active row,
         * the result is empty. The strings come from ActivityRoot.currentActivity.
         */
        fun describeWithdrawal(withdrawalId: Long): String{

                var personId : Long = 0
                var payId : Long = 0
                var chequeId : Long = 0
                var costId : Long = 0

                val cursor = G.db().rawQuery("SELECT * FROM withdrawal WHERE withdrawal_id = $withdrawalId AND $removeColumn = 0", null)

                // If several active rows share the id, the last one in the cursor is used. The ids
                // stay 0 when there is no row.
                if (cursor.moveToLast()){

                        personId = CursorHelper.getLongOrZero(cursor, "person_id")
                        payId = CursorHelper.getLongOrZero(cursor, "pay_recive_id")
                        chequeId = CursorHelper.getLongOrZero(cursor, "cheque_id")
                        costId = CursorHelper.getLongOrZero(cursor, "cost_id")
                }

                cursor.close()

                return when{

                        payId > 0 -> ActivityRoot.currentActivity.getString(R.string.pay) + " " + ActivityRoot.currentActivity.getString(R.string.to2)+" "+ Person.getName(personId)
                        chequeId > 0 -> ActivityRoot.currentActivity.getString(R.string.cheque) + " " + ActivityRoot.currentActivity.getString(R.string.to2)+" "+ Person.getName(personId)
                        costId > 0 -> ActivityRoot.currentActivity.getString(R.string.withdrawal_to_cost)
                        else -> ""
                }
        }

        /**
         * Selects only the id column. It returns 0 when no active withdrawal references the
         * cheque, and the last match when several do.
         */
        fun findIdByCheque(chequeId: Long): Long {

                var withdrawalId = 0L
                val cursor = G.db().rawQuery("SELECT withdrawal_id FROM withdrawal WHERE cheque_id = $chequeId AND $removeColumn = 0", null)

                if (cursor.moveToLast()){

                        withdrawalId = CursorHelper.getLongOrZero(cursor, "withdrawal_id")
                }
                cursor.close()

                return withdrawalId
        }

        /**
         * Same rule as findIdByCheque, keyed on cost_id: 0 when nothing matches, otherwise the
         * last match.
         */
        fun findIdByCost(costId: Long): Long {

                var withdrawalId = 0L
                val cursor = G.db().rawQuery("SELECT * FROM withdrawal WHERE cost_id = $costId AND $removeColumn = 0", null)

                if (cursor.moveToLast()){

                        withdrawalId = CursorHelper.getLongOrZero(cursor, "withdrawal_id")
                }
                cursor.close()

                return withdrawalId
        }

        /**
         * Same rule again, keyed on pay_recive_id.
         */
        fun findIdByPayRecive(payReciveId: Long): Long {

                var withdrawalId = 0L
                val cursor = G.db().rawQuery("SELECT withdrawal_id FROM withdrawal WHERE pay_recive_id = $payReciveId AND $removeColumn = 0", null)

                if (cursor.moveToLast()){

                        withdrawalId = CursorHelper.getLongOrZero(cursor, "withdrawal_id")
                }
                cursor.close()

                return withdrawalId
        }


        /**
         * The getter calls buildColumns on each access, so a new list is made every time.
         */
        override val columns get() = buildColumns()

        /**
         * withdrawal_id is a column separate from the idColumn primary key. Every lookup and the
         * soft delete in this object key on withdrawal_id. price is declared as text.
         */
        fun buildColumns(): List<ColumnDef> {

                return listOf(
                        ColumnDef(idColumn, primaryKeyType),
                        ColumnDef("withdrawal_id", integerType),
                        ColumnDef("fund_acc_id", integerType),
                        ColumnDef("price", textType),
                        ColumnDef("person_id", integerType),
                        ColumnDef("pay_recive_id", integerType),
                        ColumnDef("cost_id", integerType),
                        ColumnDef("cheque_id", integerType),
                        ColumnDef(dateTimeColumn, textType),
                        ColumnDef(infoColumn, textType),
                        ColumnDef(sendToServerColumn, integerDefaultZeroType),
                        ColumnDef(updateTimeColumn, textType),
                        ColumnDef(insertTimeColumn, textType),

                        ColumnDef(updateByUserColumn, textType),
                        ColumnDef(insertByUserColumn, textType),
                        ColumnDef(removeColumn, integerDefaultZeroType),


                        ColumnDef(BaseTable.tableHelper.mustUpdateKey, integerDefaultZeroType)
                )
        }


        /**
         * The links are read first because after softDelete the row no longer matches the remove =
         * 0 filter. If there is no active row, both ids stay 0 and are still passed to
         * markMustUpdate.
         */
        fun deleteWithdrawal(withdrawalId: Long, sendCmd:Boolean ){


                val cursor = G.db().rawQuery("SELECT * FROM withdrawal WHERE withdrawal_id = $withdrawalId AND $removeColumn = 0", null)

                var fundAccId = 0L
                var personId = 0L

                if (cursor.moveToLast()){

                        fundAccId = CursorHelper.getLongOrZero(cursor, "fund_acc_id")
                        CursorHelper.getLongOrZero(cursor, "pay_recive_id")
                        personId = CursorHelper.getLongOrZero(cursor, "person_id")
                }

                cursor.close()

                // Soft delete by withdrawal_id. sendCmd is passed through unchanged.
                DB.softDelete("withdrawal", KeyValuePair("withdrawal_id", withdrawalId.toString()), sendCmd)


                // Asks tableHelper to mark the linked fund account and person for update, using
                // the ids read before the delete.
                BaseTable.tableHelper.markMustUpdate("fund_acc", fundAccId)
                BaseTable.tableHelper.markMustUpdate("person", personId)
        }

        /**
         * The extra key must match the one ActivityViewWithdrawal reads. An id of 0 makes that
         * screen show a toast and close.
         */
        fun openWithdrawal(activity: Activity, withdrawalId: Long){

                activity.startActivity(Intent(activity, ActivityViewWithdrawal::class.java).putExtra("withdrawal_id", withdrawalId))
        }
}
