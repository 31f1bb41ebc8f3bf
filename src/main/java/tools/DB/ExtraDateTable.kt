/*
 * Declares the five columns of the extraDate table that DatabaseManager.initialize creates and
 * indexes on data_id.
 */
package tools.DB

object ExtraDateTable : BaseTable() {
    var tableName = "SMS_DRAFT"

    override val columns = listOf(
        ColumnDef(idColumn, primaryKeyType),
        ColumnDef("data_id",    integerType),
        ColumnDef("title",      integerType),
        ColumnDef("value",      textType),
        ColumnDef("extra_info", integerType)
    )
}
