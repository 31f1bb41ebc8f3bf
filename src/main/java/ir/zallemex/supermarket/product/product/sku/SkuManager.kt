/*
 * Reads, validates and displays rows of the "sku" table, the variants that belong to a product, on
 * top of the BaseTable helpers. Each row stores its attributes as a JSON array of
 * SkuAttributeTable.IdPair entries. getAttributesText and getColorValue turn that array into
 * display text and a color code through SkuAttributeTable and SkuValueTable. fillSkuViews queries
 * a product's live rows and builds a card for each from those helpers and InventoryRepository.
 * Each card opens viewSku, and a footer opens ActivitySKUList for the whole product.
 */
package ir.zallemex.supermarket.product.product.sku

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.adin.supermarket.R
import com.google.gson.GsonBuilder
import inventory.InventoryRepository
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.attributes.SkuAttributeTable
import ir.zallemex.supermarket.product.product.attributes.SkuValueTable
import com.google.gson.reflect.TypeToken
import tools.AppUtils
import tools.CursorHelper
import tools.MoneyFormat
import tools.custom_views.ViewFactory
import tools.DB.BaseTable
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.KeyValuePair

object SkuManager : BaseTable() {
    /**
     * Returns the object itself, so instance and SkuManager are the same singleton.
     */
    val instance get() = this
    /**
     * Exposes the inherited column names for the inserting user and the update time.
     */
    fun getCreatorColumn() = insertByUserColumn
    fun getVersionColumn() = updateTimeColumn

    /**
     * Column names shared by the schema and the query helpers. Other columns such as name,
     * buy_price and bar_code are written as literals in both places, so renaming a constant here
     * leaves those literals unchanged.
     */
    private object SkuContract {
        const val CODE = "sku_code"
        const val INVOICE_INFO = "invoice_info"
        const val ATTRIBUTES = "attributes"
        const val SELL_PRICE = "sell_price"
        const val SELL_PRICE2 = "sell_price2"
        const val PRODUCT_ID = "product_id"
    }

    /**
     * Builds a new list on every access. sku_id is an integer column separate from the primary key
     * idColumn, and the raw queries in this object filter and compare on sku_id.
     */
    override val columns: List<ColumnDef> get() {
        return listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("sku_id", integerType),
            ColumnDef(SkuContract.PRODUCT_ID, integerType),
            ColumnDef("name", textType),
            ColumnDef(SkuContract.CODE, textType),
            ColumnDef(SkuContract.ATTRIBUTES, textType),
            ColumnDef("buy_price", integerType),
            ColumnDef(SkuContract.SELL_PRICE, integerType),
            ColumnDef(SkuContract.SELL_PRICE2, integerType),
            ColumnDef(infoColumn, textType),
            ColumnDef(SkuContract.INVOICE_INFO, textType),
            ColumnDef("bar_code", textType),
            ColumnDef("min_expire", integerType),
            ColumnDef("min_inventory", integerType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType),
            ColumnDef(BaseTable.flagColumn(), integerDefaultZeroType)
        )
    }
    /**
     * Renders each pair as "attribute name: bold value" and joins the pairs with "  |  ". Two
     * pairs give "Size: <b>L</b>  |  Color: <b>Red</b>". An empty string returns "" without
     * parsing.
     */
    fun getAttributesText(atribiutes: String): String {
        var att = ""
        if (atribiutes.isNotEmpty()) {
            val type = object : TypeToken<ArrayList<SkuAttributeTable.IdPair>>() {}.getType()
            val atb = GsonBuilder().create().fromJson<ArrayList<SkuAttributeTable.IdPair>>(atribiutes, type)

            for (p1 in atb) {
                att += "${SkuAttributeTable.getAttributeName(p1.key)}: ${AppUtils.wrapBold(SkuValueTable.getValueName(p1.value))}  |  "
            }
            // drop the trailing "  |  " separator
            if (att.isNotEmpty())
                // The separator "  |  " is exactly five characters, so this cut removes only the
                // last one.
                att = att.substring(0, att.length - 5)
        }
        return att
    }

    fun getSkuCode(skuId: Long): String {
        return readString("sku", SkuContract.CODE, skuId)
    }

    /**
     * Unlike getAttributesText, this method has no empty-string guard and relies on the null
     * fallback in the loop. It returns "" when no pair has key 1.
     */
    fun getColorValue(atribiutes: String): String {
        val type = object : TypeToken<ArrayList<SkuAttributeTable.IdPair>>() {}.getType()
        // An empty string parses to null, which reads as an empty list.
        val atb = GsonBuilder().create().fromJson<ArrayList<SkuAttributeTable.IdPair>>(atribiutes, type)
        var code = ""
        // attribute with id 1 holds the color
        for (p1 in atb ?: arrayListOf<SkuAttributeTable.IdPair>()) {
            // If several pairs carry key 1, the code from the last one wins.
            if (p1.key == 1L) {
                code = SkuValueTable.getColorCode(p1.value)
            }
        }
        return code
    }

    /**
     * Returns DatabaseManager.getLastId for the sku table as is; no increment happens here.
     */
    fun getNextSkuId(): Long {
        return DatabaseManager.getLastId("sku")
    }

    fun getMinExpire(skuId: Long): Long {
        return readLong("sku", "min_expire", skuId)
    }

    fun getName(skuId: Long): String {
        return readString("sku", "name", skuId)
    }

    fun getProductId(skuId: Long): Long {
        return readLong("sku", SkuContract.PRODUCT_ID, skuId)
    }

    fun getSellPrice(skuId: Long): Double {
        return readDouble("sku", SkuContract.SELL_PRICE, skuId)
    }

    fun getSellPrice2(skuId: Long): Double {
        return readDouble("sku", "sell_price2", skuId)
    }

    /**
     * A row is active only when its remove column reads 0, so a row soft-deleted through
     * setSkuRemoved reads as inactive.
     */
    fun isActive(skuId: Long): Boolean {
        return readInt("sku", removeColumn, skuId) == 0
    }

    /**
     * A skuId of 0 means a new SKU, so any live row with this code counts as taken. A positive
     * skuId counts as taken only if a live row with the code has a different sku_id, so a SKU can
     * keep its own code when edited. If sku 7 holds "A1", then ("A1", 7) gives false while ("A1",
     * 9) and ("A1", 0) give true. A negative skuId matches neither branch and gives false.
     */
    fun isSkuCodeTaken(sku_code: String?, skuId: Long): Boolean {

        // Doubling single quotes lets the value sit inside the SQL string literal below.
        val escapedSkuCode = sku_code?.replace("'", "''")

        val qry =
            "SELECT sku_id FROM " + "sku" + " WHERE sku_code = '" + escapedSkuCode + "' AND remove = 0 "

        val cursor = G.getDatabase().rawQuery(qry, null)

        var isTaken = false

        // Every matching row is checked, and OR keeps the result true once any row belongs to
        // another SKU.
        while (cursor.moveToNext()) {
            if (skuId > 0)
                isTaken = isTaken or (skuId != CursorHelper.getLongOrZero(cursor, "sku_id"))
        }
        if (skuId == 0L && cursor.count > 0)
            isTaken = true
        cursor.close()

        return isTaken
    }

    /**
     * Uses the same skuId rules as isSkuCodeTaken, but names are unique only within one product.
     * Because of LIMIT 1, only the first matching row is compared with skuId.
     */
    fun isSkuNameTaken(sku_name: String, productId: Long, skuId: Long): Boolean {

        val escapedSkuName: String = sku_name.replace("'", "''")
        val qry =
            "SELECT sku_id FROM " + "sku" + " WHERE name = '" + escapedSkuName + "' AND product_id = '" + productId + "' AND remove = 0 LIMIT 1 "

        val cursor = G.getDatabase().rawQuery(qry, null)

        var isTaken = false

        if (cursor.moveToFirst()) {
            if (skuId > 0)
                isTaken =
                    isTaken or (skuId != CursorHelper.getLongOrZero(cursor, "sku_id"))
        }
        if (skuId == 0L && cursor.count > 0) {
            isTaken = true
        }
        cursor.close()

        return isTaken
    }

    fun fillSkuViews(activity: Activity, wrapLyt: LinearLayout, productId: Long) {
        // Clearing first means that repeated calls replace the cards instead of appending to them.
        wrapLyt.removeAllViews()
        val unit = Product.getUnit(productId, "")
        val qry = "SELECT * FROM " + "sku" + " where product_id = '" + productId + "' and remove = 0"

        val cursor = G.getDatabase().rawQuery(qry, null)
        // dataCount is the full number of live rows and is used for the footer text, even though
        // at most five cards are built.
        val dataCount = cursor.count
        var showCount = 0

        // show at most five SKUs
        while (cursor.moveToNext() && showCount != 5) {

            val skuId = CursorHelper.getLongOrZero(cursor, "sku_id")
            val skuName = CursorHelper.getString(cursor, "name")

            val atribiutes = CursorHelper.getString(cursor, SkuContract.ATTRIBUTES)
            val skuCode = CursorHelper.getString(cursor, SkuContract.CODE)
            val buyPrice = CursorHelper.getDouble(cursor, "buy_price")
            val sellPrice = CursorHelper.getDouble(cursor, SkuContract.SELL_PRICE)
            val sellInfo = CursorHelper.getString(cursor, infoColumn)
            val barcode = CursorHelper.getString(cursor, "bar_code")
            // Stock is looked up separately for each card, so each shown SKU costs one more
            // repository call.
            val inventory: Double = InventoryRepository.getSkuTotal(skuId)

            // The view is inflated without a parent and attached to wrapLyt only after its rows
            // are filled.
            val view = activity.layoutInflater.inflate(R.layout.view_sku, null)
            val mainLyt: LinearLayout = view.findViewById(R.id.lytAll)
            val txtColor: TextView = view.findViewById(R.id.txtColor)
            val txtMenu: TextView = view.findViewById(R.id.txtMenu)
            // The menu is hidden in this summary list.
            txtMenu.visibility = View.GONE
            // Stored color codes have no leading "#", so one is added before parsing. A code that
            // Color.parseColor rejects is ignored and the default background stays.
            val code = getColorValue(atribiutes)
            if (code.isNotEmpty())
                try {
                    try {
                        txtColor.setBackgroundColor(Color.parseColor("#$code"))
                    } catch (ex: Exception) {
                    }
                } catch (ex: Exception) {
                }
            view.setOnClickListener { viewSku(activity, skuId) }

            val skuAttributes = getAttributesText(atribiutes)

            if (skuName.isNotEmpty())
                ViewFactory.createTextView(activity, mainLyt,
                    "${activity.getString(R.string.sub_product_name)}: ${AppUtils.wrapBold(skuName)}",
                    R.color.textBlack)

            if (skuAttributes.isNotEmpty())
                ViewFactory.createTextView(activity, mainLyt,
                    skuAttributes,
                    R.color.textBlack)

            if (skuCode.isNotEmpty())
                ViewFactory.createTextView(activity, mainLyt,
                    "${activity.getString(R.string.product_code)}: ${AppUtils.wrapBold(skuCode)}",
                    R.color.textBlack)

            if (barcode.isNotEmpty())
                ViewFactory.createTextView(activity, mainLyt,
                    "${activity.getString(R.string.barcode)}: ${AppUtils.wrapBold(barcode)}",
                    R.color.textBlack)

            // A price is shown only when it is above zero. If only the sell price is positive, the
            // text starts with the "   |   " separator.
            var priceText = ""
            if (buyPrice > 0)
                priceText =
                    "${activity.getString(R.string.buy_price)}: ${MoneyFormat.formatLocalized(buyPrice)} ${G.getCurrency()}"
            if (sellPrice > 0)
                priceText += "   |   ${activity.getString(R.string.sell_price)}: ${MoneyFormat.formatLocalized(sellPrice)} ${G.getCurrency()}"
            if (priceText.isNotEmpty())
                ViewFactory.createTextView(activity, mainLyt, priceText)

            if (sellInfo.isNotEmpty())
                ViewFactory.createTextView(activity, mainLyt, sellInfo)
            // The inventory row is always added, even when the total is zero.
            ViewFactory.createTextView(activity, mainLyt, "${activity.getString(R.string.inventory)}: ${MoneyFormat.formatLocalized(inventory)} $unit")
            ViewFactory.applyStripedBackground(activity, mainLyt, false)

            wrapLyt.addView(view)
            showCount++
        }
        cursor.close()

        // The footer appears whenever at least one row exists, including when all of them already
        // fit among the five cards; the placeholder is replaced with dataCount.
        if (dataCount > 0) {

            // the string resource carries a placeholder for the total count
            ViewFactory.createTextView(
                activity,
                wrapLyt,
                activity.getString(R.string.click_for_view_all_sku).replace("\u066a",
                    dataCount.toString()),
                gravity = Gravity.CENTER,
                listener1 = { v ->
                    val intent: Intent = Intent(activity, ActivitySKUList::class.java)
                    intent.putExtra("product_id", productId)
                    activity.startActivity(intent)
                })
        }
        // Called after all views are added so the rebuilt container is laid out again.
        AppUtils.refreshLayout(wrapLyt)
    }

    fun setSkuRemoved(skuId: Long, remove: Boolean) {
        // The row is matched on sku_id as a string, and the remove flag is passed through to
        // DB.softDelete.
        DB.softDelete("sku", KeyValuePair("sku_id", "" + skuId), remove)
    }

    fun viewSku(activity: Activity, sku_id: Long) {
        // The receiving screen must read the Long extra under the key "sku_id".
        val i = Intent(activity, ActivityViewSKU::class.java)
        i.putExtra("sku_id", sku_id)
        activity.startActivity(i)
    }

    /**
     * color must be a string that Color.parseColor accepts, such as "#FF0000". An invalid value
     * throws here, unlike in fillSkuViews, where parse errors are swallowed.
     */
    fun createColorBadge(
        activity: Activity,
        color: String,
        text: String = ""
    ): View {
        var corner = AppUtils.getDimensionPx(R.dimen._30sdp)
        var attrib: TextView = TextView(activity)

        val gd = GradientDrawable().apply {
            this.shape = GradientDrawable.RECTANGLE
            // The same radius fills all eight entries, which are x and y radii for each of the
            // four corners, giving a pill or circle shape.
            this.cornerRadii = floatArrayOf(corner, corner, corner, corner, corner, corner, corner, corner)
            this.setColor(Color.parseColor(color))
            this.setStroke(2, CursorHelper.getColor(activity, R.color.quantum_black_100))
        }

        attrib.apply {
            // The surrounding spaces keep the text away from the rounded edges.
            this.text = " $text "
            background = gd
            gravity = Gravity.CENTER
            // keep the badge at least as wide as it is tall once laid out
            post { setMinWidth(height) }

            if (AppUtils.isDarkColor(CursorHelper.getColor(activity, R.color.quantum_black_100)))
                setTextColor(CursorHelper.getColor(activity, R.color.white))
            else
                setTextColor(CursorHelper.getColor(activity, R.color.textAlwaysBlack))
        }
        return attrib
    }
}
