/*
 * Defines the column layout of the pre-invoice table and reads single fields of a pre-invoice by
 * id through the BaseTable helpers, all against the table named pre_invoice. Besides its own
 * fields, the table carries the shared date, info, sync, audit, remove and flag columns. Changes
 * to the sync state go through DB.softDelete instead of the read helpers.
 */
package ir.zallemex.supermarket.invoice.utils

import tools.DB.BaseTable
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.KeyValuePair

object PreInvoiceTable : BaseTable() {

    val instance: PreInvoiceTable get() = this

    /**
     * The list is rebuilt on every access because it is a getter; sum and have_tax are declared as
     * text.
     */
    override val columns: List<ColumnDef>
        get() = listOf(
                ColumnDef(idColumn, primaryKeyType),
                ColumnDef("pre_invoice_id", integerType),
                ColumnDef("person_id", integerType),
                ColumnDef("content", textType),
                ColumnDef("sum", textType),
                ColumnDef("have_tax", textType),
                ColumnDef(dateTimeColumn, textType),
                ColumnDef(infoColumn, textType),
                ColumnDef(sendToServerColumn, integerDefaultZeroType),
                ColumnDef(updateTimeColumn, textType),
                ColumnDef(insertTimeColumn, textType),
                ColumnDef(updateByUserColumn, textType),
                ColumnDef(insertByUserColumn, textType),
                ColumnDef(removeColumn, integerDefaultZeroType),
                ColumnDef(tableHelper.flagColumn(), integerDefaultZeroType)
        )

    

    fun getContent(preInvoiceId: Long): String {
        return readString("pre_invoice", "content", preInvoiceId)
    }

    fun getTextField(preinvoiceId: Long): String {
        // Returns the value of dateTimeColumn for the given id.
        return readString("pre_invoice", dateTimeColumn, preinvoiceId)
    }

    val count: Long get() {
        // Returns the last id that DatabaseManager reports for pre_invoice, not a count of rows.
        return DatabaseManager.getLastId("pre_invoice")
    }

    fun getPersonId(preinvoiceId: Long): Long {
        return readLong("pre_invoice", "person_id", preinvoiceId)
    }

    fun hasTax(preInvoiceId: Long): Boolean {
        // Only a stored value read as 1 counts as having tax; any other value gives false.
        return readInt("pre_invoice", "have_tax", preInvoiceId) == 1
    }

    fun setPendingSync(preInvoiceId: Long, pendingSync: Boolean) {
        // The match is on the pre_invoice_id column, not on idColumn, and the flag is passed
        // unchanged to softDelete.
        DB.instance.softDelete("pre_invoice", KeyValuePair("pre_invoice_id", "$preInvoiceId"), pendingSync)
    }
}
