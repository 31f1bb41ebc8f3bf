/*
 * Defines the columns of the local "cost" table for BaseTable and maps generic roles such as user,
 * search text, date and sync flag onto them. It also supplies helpers for the next cost id,
 * soft-deleting by cost_id, and opening ActivityViewCost with the "cost_id" extra that the screen
 * reads.
 */
package ir.zallemex.supermarket.cost

import android.app.Activity
import android.content.Intent
import tools.DB.BaseTable
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.KeyValuePair

object CostTable : BaseTable(){
    val instance get() = this
    fun userColumn() = insertByUserColumn
    /**
     * Text search runs against the info column.
     */
    fun searchColumn() = infoColumn
    fun dateColumn() = dateTimeColumn
    // send_to_server: set to 0, the rows are sent to the server again
    fun getSyncColumn() = sendToServerColumn
    fun nextCostId() : Long = DatabaseManager.getLastId("cost")

    /**
     * Rows are matched on cost_id, not on the primary key column, and the boolean is passed
     * straight to DB.softDelete.
     */
    fun setRemoved(costId:Long,remove:Boolean){
        DB.softDelete("cost",
            KeyValuePair("cost_id","$costId"),remove)
    }

    fun openDetails(fromActivity: Activity,costId:Long) {
        fromActivity.startActivity(Intent(fromActivity, ActivityViewCost::class.java).putExtra("cost_id", costId))
    }

    /**
     * A new list is built on each access. cost_id is an integer column kept apart from the primary
     * key, while price and cost_group_id are stored as text and read back with getDouble and
     * getLongOrZero.
     */
    override val columns: List<ColumnDef> get() {
        return listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("cost_id", integerType),
            ColumnDef("cost_group_id", textType),
            ColumnDef("name", textType),
            ColumnDef("price", textType),
            ColumnDef("from_date", textType),
            ColumnDef("to_date", textType),
            ColumnDef("pay_from_id", textType),
            ColumnDef(infoColumn, textType),
            ColumnDef(dateTimeColumn, textType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType),
            ColumnDef(BaseTable.flagColumn, integerDefaultZeroType)
        )
    }
}
