/*
 * Describes the person_group table and gives small helpers to read a group's name and to seed the
 * two default groups. Each row has both the primary key id and a separate person_group_id, and the
 * group screen uses person_group_id to match updates and deletes.
 */
package ir.zallemex.supermarket.person.group

import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import tools.DB.BaseTable
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.KeyValuePair
import tools.activity.ActivityRoot

object PersonGroupTable : BaseTable() {

    /**
     * The getter builds a new list on every access.
     */
    override val columns: List<ColumnDef>
        get() = mutableListOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef(personGroupColumn, integerType),
            ColumnDef(name, textType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType),
            ColumnDef(BaseTable.deleteFlagColumn(), integerDefaultZeroType)
        )

    val nextId: Long
        get() = DatabaseManager.getLastId(Name)

    fun getNameById(id: Long): String? {
        return this.readString(Name, name, id)
    }

    // Adds the default customer and seller groups once.
    fun insertDefaults() {
        val table = PersonGroupTable.Name
        // Only group 1 is checked, so if it exists nothing is inserted, even when group 2 is
        // missing.
        val cursor = G.getDatabase().rawQuery("SELECT * FROM " + table + " WHERE " + personGroupColumn + " = " + "1" + " LIMIT 1;", null)
        if (cursor.getCount() > 0) {
            cursor.close()
            return
        }
        cursor.close()

        var kvp = ArrayList<KeyValuePair>()
        kvp.add(KeyValuePair(personGroupColumn, "1"))
        // The names come from string resources through the current activity, so an activity must
        // exist, and the stored text is in the language that is active at seeding time.
        kvp.add(KeyValuePair(name, ActivityRoot.currentActivity.getString(R.string.customer)))
        DB.insert(table, kvp, true)

        kvp = ArrayList<KeyValuePair>()
        kvp.add(KeyValuePair(personGroupColumn, "2"))
        kvp.add(KeyValuePair(name, ActivityRoot.currentActivity.getString(R.string.seller)))
        DB.insert(table, kvp, true)
    }

    const val Name: String = "person_group"

    const val personGroupColumn: String = "person_group_id"
    const val name: String = "name"
}
