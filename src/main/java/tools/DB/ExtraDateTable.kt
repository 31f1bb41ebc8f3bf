package tools.DB

/**
 * data_id is the column that DatabaseManager.initialize indexes.
 */
object ExtraDateTable : BaseTable() {
    override var tableName = "SMS_DRAFT"

    override val columns = listOf(
        ColumnDef(id, primaryKeyType),
        ColumnDef("data_id",    integerType),
        ColumnDef("title",      integerType),
        ColumnDef("value",      textType),
        ColumnDef("extra_info", integerType)
    )
}
