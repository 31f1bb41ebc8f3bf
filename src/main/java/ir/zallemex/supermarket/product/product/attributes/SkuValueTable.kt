/*
 * Declares the sku_value table, whose rows are the values of an attribute. Each row links to its
 * attribute through the sku_attribute_id column and carries a name and a color_code. The two
 * lookups each read one column of the row with a given value id through readString.
 */
package ir.zallemex.supermarket.product.product.attributes

import tools.DB.BaseTable
import tools.DB.ColumnDef

object SkuValueTable : BaseTable() {
    val instance get() = this
    /**
     * An application-level value id kept apart from the primary key idColumn; seeded colors take
     * 11 upward.
     */
    const val idPk: String = "sku_value_id"
    const val colorCodePk: String = "color_code"


    fun getColorCode(skuValueId: Long): String {
        return readString("sku_value", colorCodePk, skuValueId)
    }

    fun getValueName(skuValueId: Long): String {
        return readString("sku_value", "name", skuValueId)
    }

    override val columns: List<ColumnDef>
        get() = listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef(idPk, integerType),
            ColumnDef(SkuAttributeTable.idPk, integerType),
            ColumnDef("name", textType),
            ColumnDef(colorCodePk, textType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType)
        )
}
