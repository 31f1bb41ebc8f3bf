package tools.DB

/** One column of a table object: its name and its SQLite type, as createOrUpdateTable writes them. */
data class ColumnDef(val columeName: String, val dataType: String)
