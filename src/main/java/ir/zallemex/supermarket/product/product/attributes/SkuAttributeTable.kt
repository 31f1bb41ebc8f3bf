/*
 * Defines the sku_attribute table schema and holds its lookups, soft delete and a one-time seed of
 * a color attribute. seedDefaultColor inserts attribute id 1 with type typeColorPk, then adds one
 * linked sku_value row for each colorPalette entry. It returns early when id 1 already exists, so
 * calling it again adds nothing. getAttributeName and setRemoved find rows by sku_attribute_id
 * rather than by the primary key column.
 */
package ir.zallemex.supermarket.product.product.attributes

import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import tools.CursorHelper as CursorHelper
import tools.DB.BaseTable
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.KeyValuePair
import tools.activity.ActivityRoot

object SkuAttributeTable : BaseTable() {
    val instance get() = this
    /**
     * An application-level id kept apart from the primary key idColumn; sku_value rows and intent
     * extras refer to attributes under this name.
     */
    const val idPk: String = "sku_attribute_id"
    /**
     * The type value given to the seeded color attribute.
     */
    const val typeColorPk: Long = 1

    override val columns: List<ColumnDef>
        get() = listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef(idPk, integerType),
            ColumnDef("name", textType),
            ColumnDef("type", textType),
            ColumnDef(infoColumn, textType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType)
        )

    fun seedDefaultColor() {

        // Any existing row with id 1, whether removed or not, counts as already seeded.
        val idCursor = G.database.rawQuery(
            "SELECT * FROM sku_attribute WHERE sku_attribute_id = 1 LIMIT 1;", null
        )
        if (idCursor.count > 0) {
            idCursor.close()
            return
        }
        idCursor.close()

        G.database.execSQL(
            "INSERT INTO sku_attribute ("
                    + idPk + " , name , type"
                    + ") VALUES ( '1' , '" + ActivityRoot.appContext.getString(R.string.color) + "', '" + typeColorPk + "')"
        )

        // colorPalette builds a new list on every access, so it is read once here and indexOf
        // searches that same list.
        val defaultPallet = colorPalette
        for (colorPair in defaultPallet) {
            val skuValueColumns = ArrayList<KeyValuePair>()
            // Value ids start at 11 and follow palette position: the first entry gets 11 and the
            // twelfth gets 22.
            skuValueColumns.add(KeyValuePair(SkuValueTable.idPk, "" + (defaultPallet.indexOf(colorPair) + 11)))
            skuValueColumns.add(KeyValuePair(idPk, "1"))
            skuValueColumns.add(KeyValuePair("name", colorPair.key))
            skuValueColumns.add(KeyValuePair(SkuValueTable.colorCodePk, colorPair.value))
            DB.insert("sku_value", skuValueColumns, true)
        }
    }

    class IdPair(val key: Long, var value: Long)


    val attributeCount: Long
        get() = DatabaseManager.getLastId("sku_attribute")


    /**
     * Twelve pairs of a name and a six-digit hex code; their order fixes the seeded value ids.
     */
    val colorPalette: ArrayList<KeyValuePair>
        get() {
            val pallet = ArrayList<KeyValuePair>()
            pallet.add(KeyValuePair("سفید", "FFFFFF"))
            pallet.add(KeyValuePair("مشکی", "000000"))
            pallet.add(KeyValuePair("قرمز", "FF0000"))
            pallet.add(KeyValuePair("آبی", "0000FF"))
            pallet.add(KeyValuePair("سبز", "00FF00"))
            pallet.add(KeyValuePair("زرد", "FFFF00"))
            pallet.add(KeyValuePair("نارنجی", "FFBF00"))
            pallet.add(KeyValuePair("بنفش", "8b008b"))
            pallet.add(KeyValuePair("خاکستری", "808080"))
            pallet.add(KeyValuePair("قهوه\u200cای", "8b4513"))
            pallet.add(KeyValuePair("طلایی", "ffd700"))
            pallet.add(KeyValuePair("نقره\u200cای", "dcdcdc"))
            return pallet
        }


    fun getAttributeName(skuAttributeId: Long): String {
        val query = "SELECT name FROM sku_attribute WHERE $idPk = $skuAttributeId LIMIT 1;"
        val cursor = G.database.rawQuery(query, null)
        var name = ""
        // With LIMIT 1 the last row is the only row, and when nothing matches the name stays
        // empty.
        if (cursor.moveToLast()) {
            name = CursorHelper.getString(cursor, "name")
        }
        cursor.close()
        return name
    }

    fun getAttributeType(skuAttributeId: Long): Int {
        return readInt("sku_attribute", "type", skuAttributeId)
    }

    /**
     * The row is matched by sku_attribute_id, and the list screen shows only rows with remove = 0.
     */
    fun setRemoved(attributeId: Long, remove: Boolean) {
        DB.softDelete(
            "sku_attribute",
            KeyValuePair(SkuAttributeTable.idPk, "$attributeId"),
            remove
        )
    }
}
