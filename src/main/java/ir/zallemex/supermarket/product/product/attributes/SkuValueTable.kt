package ir.zallemex.supermarket.product.product.attributes

import tools.DB.BaseTable
import tools.DB.ColumnDef

/**
 * Values belonging to an attribute, linked through the sku_attribute_id column.
 */
object SkuValueTable : BaseTable() {
    const val idPk: String = "sku_value_id"
    /**
     * For the seeded colors this holds a hex code with no '#'.
     */
    const val colorCodePk: String = "color_code"


    /**
     * Both readers look up a row by its sku_value_id.
     */
    fun getColorCode(skuValueId: Long): String {
        return readString("sku_value", colorCodePk, skuValueId)
    }

    fun getValueName(skuValueId: Long): String {
        return readString("sku_value", "name", skuValueId)
    }

    val columns: List<ColumnDef>
        get() = listOf(
            ColumnDef(rowIdPk, primaryKeyType),
            ColumnDef(idPk, integerType),
            ColumnDef(SkuAttributeTable.idPk, integerType),
            ColumnDef("name", textType),
            ColumnDef(colorCodePk, textType),
            ColumnDef(sendToServerPk, integerDefaultZeroType),
            ColumnDef(updateTimePk, textType),
            ColumnDef(insertTimePk, textType),
            ColumnDef(updateByUserPk, textType),
            ColumnDef(insertByUserPk, textType),
            ColumnDef(removePk, integerDefaultZeroType)
        )
}
