/*
 * Defines the cost_group table schema for BaseTable: a primary-key id, cost_group_id, name, an
 * info text column, a send-to-server flag and a removal flag that both default to zero, and
 * insert/update time and user columns.
 */
package ir.zallemex.supermarket.cost.group

import tools.DB.BaseTable
import tools.DB.ColumnDef

object CostGroupTable : BaseTable() {
    val instance get() = this
    fun getDescColumn() = infoColumn
    override val columns: List<ColumnDef>
        get() {
            return listOf(
                ColumnDef(idColumn, primaryKeyType),
                ColumnDef("cost_group_id", integerType),
                ColumnDef("name", textType),
                ColumnDef(infoColumn, textType),
                ColumnDef(sendToServerColumn, integerDefaultZeroType),
                ColumnDef(updateTimeColumn, textType),
                ColumnDef(insertTimeColumn, textType),
                ColumnDef(updateByUserColumn, textType),
                ColumnDef(insertByUserColumn, textType),
                ColumnDef(removeColumn, integerDefaultZeroType)
            )
        }

    /**
     * Reads the name column of cost_group for the given id through readString.
     */
    fun getGroupNameById(groupId: Long): String {
        return readString("cost_group", "name", groupId)
    }
}
