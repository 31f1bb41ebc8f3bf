/*
 * Declares the invoice_cost table schema on BaseTable and small helpers that read, soft-delete and
 * open its records. The table has its own primary key beside invoice_cost_id, and
 * ActivityViewInvoiceCost uses invoice_cost_id to find records.
 */
package ir.zallemex.supermarket.product.product.invoice_cost

import android.app.Activity
import android.content.Intent
import tools.DB.BaseTable
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.KeyValuePair

object InvoiceCostDb : BaseTable() {
    val instance get() = this
    fun getVersionColumn() = updateTimeColumn
    const val invoiceInfoColumn = "invoice_info"

    /**
     * Price is stored as text, and ActivityViewInvoiceCost reads it back with getDouble.
     */
    override val columns get() = listOf(
        ColumnDef(idColumn, primaryKeyType),
        ColumnDef("invoice_cost_id", integerType),
        ColumnDef("name", textType),
        ColumnDef("price", textType),
        ColumnDef("unit", textType),
        ColumnDef(infoColumn, textType),
        ColumnDef(invoiceInfoColumn, textType),

        ColumnDef(sendToServerColumn, integerDefaultZeroType),
        ColumnDef( updateTimeColumn, textType),
        ColumnDef(insertTimeColumn, textType),
        ColumnDef(updateByUserColumn, textType),
        ColumnDef(insertByUserColumn, textType),
        ColumnDef(removeColumn, integerDefaultZeroType),
    )


    /**
     * Returns whatever DatabaseManager.getLastId gives for this table.
     */
    fun nextId(): Long {
        return DatabaseManager.getLastId(table = InvoiceCostDb.table)
    }

    const val table = "invoice_cost"

    fun getName(id: Long): String {
       return InvoiceCostDb.readString(table,"name",id)
    }



    /**
     * An empty stored unit falls back to defult, so a blank unit with defult "pcs" returns "pcs".
     */
    fun getUnitOrDefault(id: Long, defult: String = ""): String {
        val name = InvoiceCostDb.readString(table,"unit",id)
        if(name.isNotEmpty()) return name
        return defult
    }


    fun getUnitName(id: Long, defult: String = ""): String = getUnitOrDefault(id, defult)

    /**
     * Sets the remove flag by invoice_cost_id and keeps the row, which then drops out of
     * ActivityViewInvoiceCost's remove = 0 query.
     */
    fun setRemoved(id: Long, toRemoved: Boolean) {
        DB.softDelete(table,KeyValuePair("invoice_cost_id",""+id),toRemoved)
    }

    /**
     * Uses the same "invoice_cost_id" extra that ActivityViewInvoiceCost.onCreate reads.
     */
    fun openDetails(activity: Activity, id: Long) {
        activity.startActivity(Intent(activity, ActivityViewInvoiceCost::class.java).putExtra("invoice_cost_id", id))
    }
}
