/*
 * Acts as the data-access and navigation helper for products, backed by the product, sku and
 * in_out tables through the database returned by G.getDatabase() and the read helpers of
 * BaseTable. Single-field getters look up one product by id, while the averaging and chart methods
 * scan in_out movement rows that are not marked removed and fold them into totals. The duplicate
 * checks run before a save and compare the new value against every live product or sku row except
 * the record being edited. The screen openers share requestCode, so the calling activity can
 * recognise the result of either add screen. Deletion marks the product and its sku rows as
 * removed rather than deleting them.
 */
package ir.zallemex.supermarket.product.product

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.product.input_output.InOutTable
import tools.CursorHelper
import tools.DB.BaseTable
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.DbRecords
import tools.DB.KeyValuePair
import tools.PopUps
import tools.AppUtils
import tools.activity.buy.PremiumManager
import tools.custom_views.ActionButton

object Product: BaseTable() {
    val instance get() = this

    /**
     * Both add-product screens are started with this same code, so the caller's onActivityResult
     * cannot tell from the code alone whether the normal or the advanced screen returned.
     */
    const val requestCode = 123


    fun getRequestCode(): Int {
        return requestCode
    }


    /**
     * گرفتن کد کالا
     */
    fun getProductCode(id: Long): String {
        return readString("product", "product_code", id)
    }


    /**
     * isSub picks which pair of totals in the summary receives this movement; each total is
     * updated through AppUtils.scaleValue.
     */
    private fun applyChartPoint(
        isSub: Boolean,
        returnValues: DbRecords.Summary,
        input: Double,
        output: Double
    ) {
        // isSub moves the pair into subInput and subOutput instead of input and output, so
        // sub-unit and main-unit quantities are kept in separate totals.
        if (isSub) {
            returnValues.subOutput = AppUtils.scaleValue(returnValues.subOutput, output)
            returnValues.subInput = AppUtils.scaleValue(returnValues.subInput, input)
        } else {
            returnValues.output = AppUtils.scaleValue(returnValues.output, output)
            returnValues.input = AppUtils.scaleValue(returnValues.input, input)
        }
    }
    fun getNextProductId(): Long {
        return DatabaseManager.lastId("product")
    }


    //========================================================
    //===================== Activities =======================
    //========================================================

    /**
     * نمایش پاپ آپ انتخاب نوع کالا در صورت پرمیوم بودن
     * وگرنه باز کردن صفحه افزودن کالای ساده
     */
    fun showAddProductPopUp(activity: Activity) {
        // When the user is not premium, no dialog is created and the normal add screen opens
        // directly.
        if (PremiumManager.isPremium()) {
            val view = activity.layoutInflater.inflate(R.layout.popup_empty, null)
            val alertDialog = PopUps.createDialog(activity, view)
            // The dialog is shown only while the activity is not finishing, but the views below
            // are filled in either way, so the buttons still get wired to a dialog that may never
            // appear.
            if (! activity.isFinishing)
                alertDialog.show()
            val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
            val txtDesc = view.findViewById<TextView>(R.id.txtDesc)
            txtTitle.text = activity.getText(R.string.select_product_type)
            txtDesc.text = activity.getText(R.string.select_product_type_desc)
            txtTitle.visibility = View.VISIBLE
            txtDesc.visibility = View.VISIBLE
            val lytActions = view.findViewById<LinearLayout>(R.id.lytAll)
            lytActions.orientation = LinearLayout.HORIZONTAL
            lytActions.gravity = Gravity.CENTER
            // Each button first starts its screen and then dismisses the dialog, so the dialog
            // closes whichever product type is picked.
            ActionButton(activity, lytActions, mString = activity.getString(R.string.normal_product)) {
                openAddNormalProduct(activity)
                alertDialog.dismiss()
            }
            ActionButton(activity, lytActions, mString = activity.getString(R.string.advanced_product)) {
                openAddAdvancedProduct(activity)
                alertDialog.dismiss()
            }
            // The cast requires the inflated popup_empty root to be a ViewGroup; any other root
            // type would throw ClassCastException here.
            AppUtils.animateView(view as ViewGroup)
        } else {
            openAddNormalProduct(activity)
        }
    }

    /**
     * باز کردن صفحه نمایش کالا
     */
    fun openViewProduct(activity: Activity, productId: Long) {
        activity.startActivity(Intent(activity, ActivityViewProduct::class.java).putExtra("product_id", productId))
    }


    /**
     * باز کردن صفحه افزودن کالای ساده
     */
    fun openAddNormalProduct(activity: Activity) {
        activity.startActivityForResult(Intent(activity, ActivityAddOrEditProductNormal::class.java), requestCode)
    }

    /**
     * باز کردن صفحه افزودن کالای پیشرفته
     */
    fun openAddAdvancedProduct(activity: Activity) {
        activity.startActivityForResult(Intent(activity, ActivityAddOrEditProductAdvanced::class.java), requestCode)
    }



    /**
     * دادن زریب محصول
     */
    fun getZarib(id: Long): Double {
        return readDouble("product", "zarib", id)
    }

    /**
     * داشتن زریب
     */
    fun hasZarib(id: Long): Boolean {
        // A zarib of exactly 0.0 means the product has no sub-unit factor; any non-zero value,
        // even a negative one, counts as having one.
        return getZarib(id) != 0.0
    }


    /**
     * میانگین قیمت خرید ثبت شده در فاکتورها
     */
    fun getAverageBuyPrice(table_name: String = "product", id: Long): Double {
        // Gives a quantity-weighted average: each row adds price times input to the total and
        // input to the count. Rows (price 10, input 2) and (price 16, input 1) give 36 / 3 = 12.
        var totalPrice = 0.0
        var totalCount = 0.0
        var query = "SELECT price , input FROM in_out WHERE product_id = $id AND remove = 0"
        // Only the exact value "sku" switches the filter to sku_id; any other table_name,
        // including the default, filters by product_id.
        if (table_name == "sku")
            query = "SELECT price , input FROM in_out WHERE sku_id = $id AND remove = 0"
        val cursor = G.getDatabase().rawQuery(query, null)
        while (cursor.moveToNext()) {
            val price = CursorHelper.getDouble(cursor, "price")
            val countChange = CursorHelper.getDouble(cursor, "input")
            totalCount += countChange
            totalPrice += price * countChange
        }
        cursor.close()
        // When no row has input, for example a product that was only sold, the count stays 0.0 and
        // the method returns 0.0 rather than dividing by zero.
        return if (totalCount != 0.0) totalPrice / totalCount else 0.0
    }

    /**
     * میانگین قیمت فروش ثبت شده در فاکتورها
     */
    fun getAverageSellPrice(table_name: String = "product", id: Long): Double {
        // Mirrors getAverageBuyPrice but weights by the output column, so rows that only record
        // input add nothing to either total.
        var totalPrice = 0.0
        var totalCount = 0.0
        var query = "SELECT price , output FROM in_out WHERE product_id = $id AND remove = 0"
        if (table_name == "sku")
            query = "SELECT price , output FROM in_out WHERE sku_id = $id AND remove = 0"
        val cursor = G.getDatabase().rawQuery(query, null)
        while (cursor.moveToNext()) {
            val price = CursorHelper.getDouble(cursor, "price")
            val countChange = CursorHelper.getDouble(cursor, "output")
            totalCount += countChange
            totalPrice += price * countChange
        }
        cursor.close()
        // A product with no recorded output gets 0.0 instead of a division by zero.
        return if (totalCount != 0.0) totalPrice / totalCount else 0.0
    }

    /**
     * قیمت فروش اصلی محصول
     */
    fun getSellPrice(id: Long): Double {
        return readDouble("product", "sell_price", id)
    }

    /**
     * قیمت فروش دوم محصول
     */
    fun getSellPrice2(id: Long): Double {
        return readDouble("product", "sell_price2", id)
    }

    /**
     * قیمت فروش واحد فرعی محصول
     */
    fun getSellPriceSub(id: Long): Double {
        return readDouble("product", "sell_price_sub", id)
    }

    /**
     * قیمت فروش دوم واحد فرعی محصول
     */
    fun getSellPriceSub2(id: Long): Double {
        return readDouble("product", "sell_price_sub2", id)
    }


    /**
     * مقدار محصول در نمودار
     */
    fun getInventoryChart(
        id: Long,
        from: Long,
        to: Long,
    ): DbRecords.Summary {
        // Every movement row of the product is read, and the time filter is applied in Kotlin
        // after each row's date text has been parsed.
        val returnValues = DbRecords.Summary()
        val cursor =
            G.getDatabase()
                .rawQuery(
                    "SELECT ${InOutTable.dateTimeColumn} " +
                            ",output" +
                            ",is_sub , input " +
                            "FROM in_out " +
                            "WHERE product_id = $id AND remove = 0",
                    null
                )
        while (cursor.moveToNext()) {
            val time =
                AppUtils.parseDateTimeToLong(AppUtils.getCursorValueAsString(cursor, InOutTable.dateTimeColumn))
            val input = CursorHelper.getDouble(cursor, "input")
            val output = CursorHelper.getDouble(cursor, "output")
            val isSub = CursorHelper.getIntOrZero(cursor, "is_sub") == 1
            // from and to both being 0 means no range, so every row is counted. Otherwise the
            // range is inclusive at both ends, so a row whose time equals from or to is included.
            if (from == 0L && to == 0L)
                applyChartPoint(isSub, returnValues, input, output)
            else if (to >= time && from <= time)
                applyChartPoint(isSub, returnValues, input, output)
        }
        cursor.close()
        return returnValues
    }

    /**
     * Combines the main-unit count and the sub-unit amount into one total of sub-units, then
     * splits it back into whole main units and a leftover.
     */
    fun buildChartPoint(
        input: Double,
        output: Double,
        zarib: Double
    ): DbRecords.Summary {
        val summary = DbRecords.Summary()
        if (zarib != 0.0) {
            // With input 3, output 5 and zarib 4, the total is 3 * 4 + 5 = 17 sub-units, so count
            // = 17 / 4 = 4.25, which the toInt truncates to 4, and remainder = 17 % 4 = 1.
            summary.count = (((input * zarib) + output) / zarib).toInt().toDouble()
            summary.remainder = ((input * zarib) + output) % zarib
        } else
            summary.count = input
        return summary
    }


    /**
     * گرفتن مقدار یک فیلد کالا
     */
    fun getStringField(id: Long, key: String): String {
        val query = "SELECT $key FROM product WHERE product_id = '$id';"
        val cursor = G.getDatabase().rawQuery(query, null)
        var currentField = ""
        // If several rows share the id, the last row of the cursor wins. If none match, the empty
        // string set above is returned.
        if (cursor.moveToLast()) {
            currentField = CursorHelper.getString(cursor, key)
        }
        cursor.close()
        return currentField
    }


    /**
     * Lists the names of the product's sku rows that are not marked removed; a product with no sku
     * rows gives an empty list.
     */
    fun getSkuNames(productId: Long): ArrayList<String> {
        val skuNames: ArrayList<String> = ArrayList()
        val cursor = G.getDatabase().rawQuery("SELECT name FROM sku WHERE remove = 0 and product_id = $productId", null)
        while (cursor.moveToNext()) {
            skuNames.add(CursorHelper.getString(cursor, "name"))
        }
        cursor.close()
        return skuNames
    }


    fun getUnitSub(id: Long, def_value: String = ""): String {
        val unit = readString("product", "unit_sub", id)
        // An empty stored sub-unit falls back to def_value, which itself defaults to an empty
        // string.
        if (unit.isNotEmpty())
            return unit
        return def_value
    }

    fun getTax(id: Long): Double {
        return readDouble("product", "tax", id)
    }


    /**
     * گرفتن واحد کالا
     */
    fun getUnit(id: Long, defult: String = ""): String {
        // As with getUnitSub, an empty stored unit is replaced by the caller's default.
        val unit = readString("product", "unit", id)
        if (unit.isNotEmpty())
            return unit
        return defult
    }


    /**
     * گرفتن تمام واحدهای ثبت شده در جدول کالا
     */
    fun getAllUnits(): ArrayList<String> {
        val allUnits = ArrayList<String>()
        val cursor =
            G.getDatabase().rawQuery("SELECT unit FROM product WHERE remove = 0", null)
        // Keeps each non-empty unit once, in the order first met. The contains check is a linear
        // scan, so the cost grows with the number of distinct units times the number of rows.
        while (cursor.moveToNext()) {
            val unit = CursorHelper.getString(cursor, "unit")
            if (unit.isNotEmpty() && ! allUnits.contains(unit))
                allUnits.add(unit)
        }
        cursor.close()
        return allUnits
    }


    /**
     * تبدیل ای دی ویژگی ها از رشته به آرریلیست عددی
     */
    fun getVariableIds(productId: Long): ArrayList<Long> {
        val variables = ArrayList<Long>()
        // The column holds ids separated by "#", and empty pieces are skipped, so "#3#7#" gives
        // [3, 7]. A non-numeric piece makes toLong throw NumberFormatException.
        readString("product", "variables", productId).split("#").forEach {
            if (it.isNotEmpty())
                variables.add(it.toLong())
        }
        return variables
    }





    //========================================================
    //===================== Zone Checker =====================
    //========================================================


    /**
     * بررسی پیشرفته بودن کالا
     */
    fun isAdvancedProduct(id: Long): Boolean {
        return readInt("product", "is_advanced_product", id) == 1
    }

    /**
     * چک کردن فیلد حذف برای کالای موردی
     */
    fun isFieldZero(id: Long): Boolean {
        // True when the product's remove column is 0, that is, the record has not been
        // soft-deleted.
        return readInt("product", removeColumn, id) == 0
    }


    /**
     * بررسی کد بارکد ارسال شده با لیست بارکد های موجود در محصولات
     */
    fun isBarcodeDuplicate(barcode: String, productId: Long, skuId: Long): Boolean {
        if (productId > 0 && skuId > 0)
            Throwable(IllegalArgumentException(" حتما حتما فقط یکی از آیدی ها ارسال بشه"))
        var isDuplicate = false
        // Doubling single quotes keeps the barcode inside the SQL string literal it is spliced
        // into; isCodeDuplicate and isNameDuplicate do the same.
        val safeBarcode = barcode.replace("'", "''")
        val cursor0 = G.getDatabase().rawQuery(
            "SELECT product_id FROM product WHERE bar_code = '$safeBarcode' AND remove = 0", null)
        // A product row counts as a duplicate only if its id differs from productId. When a sku is
        // being checked with productId 0, any product holding the barcode counts.
        while (cursor0.moveToNext()) {
            if (CursorHelper.getLongOrZero(cursor0, "product_id") != productId)
                isDuplicate = true
        }
        cursor0.close()
        // A clash with a product returns at once, so the sku table is queried only when no other
        // product holds the barcode.
        if (isDuplicate)return true
        val cursor1 = G.getDatabase().rawQuery(
            "SELECT sku_id" +
                    " FROM sku" +
                    " WHERE bar_code = '$safeBarcode'" +
                    " AND remove = 0", null)
        while (cursor1.moveToNext()) {
            // In the same way, a sku row counts only if it is not the sku being edited. When a
            // product is checked with skuId 0, every sku carrying the barcode counts.
            if (CursorHelper.getLongOrZero(cursor1, "sku_id") != skuId)
                isDuplicate = true
        }
        cursor1.close()
        return isDuplicate
    }


    /**
     * بررسی کد کالا ارسال شده برای جلوگیری از شکل گرفتن تکراری
     */
    fun isCodeDuplicate(product_code: String, productId: Long): Boolean {
        var isDuplicate = false
        val safeCode = product_code.replace("'", "''")
        val cursor = G.getDatabase().rawQuery("SELECT product_id" +
                " FROM product" +
                " WHERE product_code = '$safeCode'" +
                " AND remove = 0", null)
        // Rows of the product being edited are ignored, so saving a product under its own
        // unchanged code is not reported as a duplicate. Passing 0 for a new product makes any
        // live match count.
        while (cursor.moveToNext()) {
            if (CursorHelper.getLongOrZero(cursor, "product_id") != productId)
                isDuplicate = true
        }
        cursor.close()
        return isDuplicate
    }

    /**
     * بررسی نام کالا ارسال شده برای جلوگیری از شکل گرفتن تکراری
     */
    fun isNameDuplicate(product_name: String, productId: Long): Boolean {
        var isDuplicate = false
        val safeName = product_name.replace("'", "''")
        val cursor = G.getDatabase().rawQuery("SELECT product_id " +
                "FROM product " +
                "WHERE name = '$safeName' " +
                "AND remove = 0", null)
        // The name must match exactly, and the product's own row is excluded in the same way as in
        // isCodeDuplicate.
        while (cursor.moveToNext()) {
            if (CursorHelper.getLongOrZero(cursor, "product_id") != productId)
                isDuplicate = true
        }
        cursor.close()
        return isDuplicate
    }


    //========================================================
    //========================== DB ==========================
    //========================================================

    /**
     * گرفتن کلیدهای تمام کالاها و اسکیوها
     */
    fun getAllKeys(): ArrayList<String> {
        // Builds keys by prefixing each live id with its table name, such as "product12" and
        // "sku5", so that product and sku ids stay distinct in one list. Products come first, then
        // skus.
        val cursor = G.getDatabase().rawQuery("SELECT product_id FROM product WHERE remove = 0", null)
        val allKeys = ArrayList<String>()
        while (cursor.moveToNext()) {
            allKeys.add("product" + CursorHelper.getLongOrZero(cursor, "product_id"))
        }
        cursor.close()
        val cursor2 = G.getDatabase().rawQuery("SELECT sku_id FROM sku WHERE remove = 0", null)
        while (cursor2.moveToNext()) {
            allKeys.add("sku" + CursorHelper.getLongOrZero(cursor2, "sku_id"))
        }
        cursor2.close()
        return allKeys
    }

    /**
     * Builds a new list on each access. product_id is a separate integer column next to the
     * primary key, and lookups in this object filter by product_id.
     */
    override val columns: List<ColumnDef> get() {
        val columns: MutableList<ColumnDef> = mutableListOf()
        columns.add(ColumnDef(idColumn, primaryKeyType))
        columns.add(ColumnDef("product_id", integerType))
        columns.add(ColumnDef("product_code", textType))
        columns.add(ColumnDef("is_advanced_product", integerDefaultZeroType))
        columns.add(ColumnDef("name", textType))
        columns.add(ColumnDef("main_group", textType))
        columns.add(ColumnDef("sub_group", textType))
        columns.add(ColumnDef("unit", textType))
        columns.add(ColumnDef("buy_price", textType))
        columns.add(ColumnDef("sell_price", textType))
        columns.add(ColumnDef("sell_price2", textType))
        columns.add(ColumnDef("unit_sub", textType))
        columns.add(ColumnDef("buy_price_sub", textType))
        columns.add(ColumnDef("sell_price_sub", textType))
        columns.add(ColumnDef("sell_price_sub2", textType))
        columns.add(ColumnDef("zarib", integerType))
        columns.add(ColumnDef("bar_code", textType))
        columns.add(ColumnDef(infoColumn, textType))
        columns.add(ColumnDef("invoice_info", textType))
        columns.add(ColumnDef("tax", textType))
        columns.add(ColumnDef("variables", textType))
        columns.add(ColumnDef("min_expire", integerType))
        columns.add(ColumnDef("min_inventory", integerType))
        columns.add(ColumnDef(sendToServerColumn, integerDefaultZeroType))
        columns.add(ColumnDef(updateTimeColumn, textType))
        columns.add(ColumnDef(insertTimeColumn, textType))
        columns.add(ColumnDef(updateByUserColumn, textType))
        columns.add(ColumnDef(insertByUserColumn, textType))
        columns.add(ColumnDef(removeColumn, integerDefaultZeroType))
        columns.add(ColumnDef(BaseTable.getSyncColumn(), integerDefaultZeroType))
        return columns
    }



    /**
     * گرفتن انقضاء محصول
     */
    fun getMinExpire(id: Long): Long {
        return readLong("product", "min_expire", id)
    }

    /**
     * گرفتن نام محصول
     */
    fun getName(id: Long): String {
        return readString("product", "name", id)
    }

    fun getProductIds(): ArrayList<Long> {
        val allProducts = ArrayList<Long>()
        // Returns ids in whatever order the query yields them, with removed products excluded.
        val cursor = G.getDatabase().rawQuery("SELECT product_id FROM product WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            allProducts.add(CursorHelper.getLongOrZero(cursor, "product_id"))
        }
        cursor.close()
        return allProducts
    }




    //========================================================
    //======================= Delete =========================
    //========================================================

    /**
     * پاک کردن محصول از طریق آیدی در جداول محصول و اسکیو
     */
    fun deleteProduct(id: Long, sendToServer: Boolean) {
        // The sku rows are soft-deleted by matching their product_id, so every variant of the
        // product is marked removed along with it. sendToServer is passed unchanged to both calls.
        DB.softDelete("product", KeyValuePair("product_id", "$id"), sendToServer)
        DB.softDelete("sku", KeyValuePair("product_id", "$id"), sendToServer)
    }

    // Names other files call; each is a twin of a member above.
    fun getUnitName(id: Long, defult: String = ""): String = getUnit(id, defult)
    fun getMainUnit(id: Long): String = getUnit(id)
    fun getDisplayUnit(id: Long): String = getUnit(id)
    fun priceColumnName(id: Long): String = getUnit(id)
    fun getSubUnit(id: Long): String = getUnitSub(id)
    fun getUnitSubName(id: Long): String = getUnitSub(id)
    fun getSubUnitName(id: Long, def_value: String = ""): String = getUnitSub(id, def_value)
    fun getPriceUnit(id: Long): String = getUnitSub(id)
    fun getPriceLabel(id: Long): String = getUnitSub(id)
    fun productTitle(id: Long): String = getUnitSub(id)
    /**
     * True exactly when the stored zarib is non-zero.
     */
    fun hasSubUnit(id: Long): Boolean = hasZarib(id)
    fun getDisplayName(id: Long): String = getName(id)
    /**
     * These two return the column-name constants inherited from BaseTable, not values read from
     * any row.
     */
    fun updateDateColumn(): String = updateTimeColumn
    fun syncStatusColumn(): String = sendToServerColumn
    /**
     * This and the five methods after it pass their arguments unchanged to showRecordInfo.
     */
    fun addItemsToLayout(activity: Activity, wraper: ViewGroup, tableName: String, recordId: Long) = showRecordInfo(activity, wraper, tableName, recordId)
    fun showAttachments(activity: Activity, wraper: ViewGroup, tableName: String, recordId: Long) = showRecordInfo(activity, wraper, tableName, recordId)
    fun addRelatedViews(activity: Activity, wraper: ViewGroup, tableName: String, recordId: Long) = showRecordInfo(activity, wraper, tableName, recordId)
    fun addProductRows(activity: Activity, wraper: ViewGroup, tableName: String, recordId: Long) = showRecordInfo(activity, wraper, tableName, recordId)
    fun loadRecords(activity: Activity, wraper: ViewGroup, tableName: String, recordId: Long) = showRecordInfo(activity, wraper, tableName, recordId)
    fun showRelatedProducts(activity: Activity, wraper: ViewGroup, tableName: String, recordId: Long) = showRecordInfo(activity, wraper, tableName, recordId)

}
