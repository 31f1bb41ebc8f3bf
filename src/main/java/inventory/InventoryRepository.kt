/*
 * Keeps the inventory table in step with the in_out movement rows and reads it back as Summary
 * objects or plain totals. The refresh methods sum the non-removed in_out rows for each store and
 * insert or update one inventory row per product or SKU per store. Simple products fill both the
 * main and the sub columns, while SKUs of advanced products fill only input and output. The load,
 * find and get methods then fold inventory rows into totals, where total is input minus output and
 * subTotal is sub_input minus sub_output. Readers only see what the last refresh wrote, so a
 * refresh call has to run after in_out changes.
 */
package inventory

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.sku.SkuManager
import ir.zallemex.supermarket.product.store.StoreTable
import tools.AppUtils.sumValues
import tools.CursorHelper.Companion.getDouble
import tools.CursorHelper.Companion.getIntOrZero
import tools.CursorHelper.Companion.getLongOrZero
import tools.DB.BaseTable
import tools.DB.ColumnDef
import tools.DB.DbRecords.Summary

object InventoryRepository : BaseTable() {
    /**
     * The getter builds a new list on every access. The mustUpdateKey column is the same flag name
     * that refreshInventory reads and clears on the product table.
     */
    override val columns: List<ColumnDef> get() {
        return listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("inventory_id", integerType),
            ColumnDef("product_id", integerType),
            ColumnDef("sku_id", integerType),
            ColumnDef("store_id", integerType),
            ColumnDef("input", integerType),
            ColumnDef("output", integerType),
            ColumnDef("sub_input", integerType),
            ColumnDef("sub_output", integerType),
            ColumnDef(tableHelper.mustUpdateKey, integerType)
        )
    }

    //summary
    fun loadInventory(storeId: Long = 0L): ArrayList<Summary> {
        val list: ArrayList<Summary> = ArrayList()
        // Rows must come ordered by product_id, because the loop below only merges consecutive
        // rows that share a product.
        val query: String =
            if (storeId > 0)
                "SELECT * FROM inventory WHERE store_id = $storeId ORDER BY product_id"
            else
                "SELECT * FROM inventory ORDER BY product_id"
        val cursor = G.database.rawQuery(query, null)
        var tmp = Summary()
        while (cursor.moveToNext()) {
            val productId = cursor.getLongOrZero("product_id")
            // Rows with a zero or missing product_id are skipped, so they never start or end a
            // group.
            if (productId == 0L) continue
            // The first kept row seeds tmp, so it is not flushed as an empty Summary when the
            // comparison below runs.
            if (tmp.productId == 0L){
                tmp.productId = productId
            }
            if (tmp.productId == productId) {
                tmp.productId = productId
            } else {
                // The product changed, so the finished group is stored and a fresh Summary starts
                // for the new product.
                list.add(tmp)
                tmp = Summary()
                tmp.productId = productId
            }
            // storeId is overwritten on every row. When storeId is 0 and one product spans several
            // stores, it ends up holding the store of the last row folded in.
            tmp.storeId = cursor.getLongOrZero("store_id")

            tmp.input = sumValues(tmp.input,cursor.getDouble("input"))
            tmp.output = sumValues(tmp.output, cursor.getDouble("output"))
            tmp.subInput =sumValues( tmp.subInput,cursor.getDouble("sub_input"))
            tmp.subOutput = sumValues(tmp.subOutput,cursor.getDouble("sub_output"))
            // Example with storeId 0: rows (p5, store 1, in 10, out 3) and (p5, store 2, in 4, out
            // 1) give p5 a total of 10 and a storeId of 2.
            tmp.total = sumValues(tmp.total,(cursor.getDouble("input") ),(-cursor.getDouble("output")))
            tmp.subTotal = sumValues(tmp.subTotal,(cursor.getDouble("sub_input") ),(-cursor.getDouble("sub_output")))
        }
        cursor.close()
        // The last group is never flushed inside the loop, so it is added here unless no usable
        // row was read.
        if (tmp.productId != 0L && !list.contains(tmp))
            list.add(tmp)
        return list
    }

    //summary
    fun loadAllInventory(): ArrayList<Summary> {
        val list: ArrayList<Summary> = ArrayList()
        // Each store is loaded on its own, so a product held in three stores appears as three
        // Summary entries.
        for (id in StoreTable.listStoreIds()) {
            list.addAll(loadInventory(id))
        }
        return list
    }

    //summary
    fun loadProductInventory(productId: Long): Summary {
        val summary = Summary()
        // This query has no store filter, so the sums cover every store and every SKU row that
        // carries this product_id.
        val cursor = G.database.rawQuery("select input , output , sub_input , sub_output from inventory where product_id = $productId",
            null)
        while (cursor.moveToNext()) {
            summary.input = sumValues(summary.input,cursor.getDouble("input"))
            summary.output = sumValues(summary.output,cursor.getDouble("output"))
            summary.subInput = sumValues(summary.subInput,cursor.getDouble("sub_input"))
            summary.subOutput = sumValues(summary.subOutput,cursor.getDouble("sub_output"))
        }
        // The totals are derived once after the loop from the summed columns rather than
        // accumulated row by row.
        summary.total = sumValues(summary.input,-summary.output)
        summary.subTotal = sumValues(summary.subInput,(-summary.subOutput))
        cursor.close()
        return summary
    }

    //summary
    fun findProductInventory(productId: Long, storeId: Long = 0L): Summary {
        // This searches the list for storeId, or all stores when storeId is 0. When the product is
        // not found, an empty Summary carrying the productId is returned instead of null.
        for (summary in loadInventory(storeId)) {
            if (summary.productId == productId) {
                return summary
            }
        }
        val summary = Summary()
        summary.productId = productId
        return summary
    }

    //summary
    fun loadStoreInventories(productId: Long, skuId: Long): ArrayList<Summary> {
        if (productId > 0 && skuId > 0)
            Throwable(IllegalArgumentException(" حتما حتما فقط یکی از آیدی ها ارسال بشه"))
        var storeId = 0L
        val list: ArrayList<Summary> = ArrayList()
        // The productId query is the default and is replaced when skuId is positive, so a positive
        // skuId takes precedence. Rows are ordered by store_id so that rows from the same store
        // arrive next to each other.
        var query = "SELECT * FROM inventory where product_id = $productId ORDER BY store_id"
        if (skuId > 0)
            query = "SELECT * FROM inventory where sku_id = $skuId ORDER BY store_id"
        val cursor = G.database.rawQuery(query, null)
        while (cursor.moveToNext()) {
            // A row from the same store as the previous row is merged into the last Summary.
            // Example: store 1 (in 5, out 2), store 1 (in 3, out 0) and store 2 (in 4, out 1) give
            // store 1 a total of 6 and store 2 a total of 3.
            if (storeId == cursor.getLongOrZero("store_id")) {
                val summary = list[list.size - 1]
                if (summary.storeId == storeId) {
                    summary.total =
                        sumValues(summary.total,cursor.getDouble("input") , (-cursor.getDouble("output")))
                    summary.subTotal =
                        sumValues(summary.subTotal,cursor.getDouble("sub_input") , (-cursor.getDouble("sub_output")))
                }
            } else {
                // A new store starts a Summary that holds only storeId, total and subTotal, with
                // input and output left at their defaults.
                val summary = Summary()
                summary.storeId = cursor.getLongOrZero("store_id")
                summary.subTotal =
                    sumValues(cursor.getDouble("sub_input") , (-cursor.getDouble("sub_output")))
                summary.total =
                    sumValues(cursor.getDouble("input") , (-cursor.getDouble("output")))
                list.add(summary)
            }
            // The loop remembers the store of this row so the next row can tell whether it
            // continues the same group.
            storeId = cursor.getLongOrZero("store_id")
        }
        cursor.close()
        return list
    }

    //total
    fun getProductTotals(productId: Long, storeId: Long): Pair<Double, Double> {
        // A storeId of 0 or less leaves out the store filter, so the pair sums every store. The
        // first value is input minus output and the second is sub_input minus sub_output.
        var query = "SELECT * FROM inventory where product_id = $productId"
        if (storeId > 0)
            query += " AND store_id = $storeId"
        val cursor = G.database.rawQuery(query, null)
        var total = 0.0
        var subTotal = 0.0
        while (cursor.moveToNext()) {
            total = sumValues(total,
                sumValues(cursor.getDouble("input"), -cursor.getDouble("output"))
            )
            subTotal =sumValues( subTotal,
                sumValues(cursor.getDouble("sub_input"), -cursor.getDouble("sub_output"))
                )
        }
        cursor.close()
        return Pair(total, subTotal)
    }

    //total
    fun getSkuTotal(skuId: Long, storeId: Long = 0L): Double {
        // As in getProductTotals, a non-positive storeId sums all stores for the SKU.
        var query = "SELECT * FROM inventory where sku_id = $skuId"
        if (storeId > 0)
            query += " AND store_id = $storeId"
        val cursor = G.database.rawQuery(query, null)
        var total = 0.0
        while (cursor.moveToNext()) {
            total = sumValues(total, sumValues(cursor.getDouble("input"), -cursor.getDouble("output")))
        }
        cursor.close()
        return total
    }

    //summary
    fun loadSkuInventory(skuId: Long): Summary {
        val summary = Summary()
        // Only input and output are read, so subInput, subOutput and subTotal keep their Summary
        // defaults.
        val cursor = G.database.rawQuery("select input , output from inventory where sku_id = $skuId",
            null)
        while (cursor.moveToNext()) {
            summary.input = sumValues(summary.input,cursor.getDouble("input"))
            summary.output = sumValues(summary.output,cursor.getDouble("output"))
        }
        summary.total = sumValues(summary.input,(-summary.output))
        cursor.close()
        return summary
    }

    fun refreshInventory() {
        // Only products flagged with mustUpdateKey = 1 are rebuilt, each through the path that
        // matches its is_advanced_product value.
        val cursor = G.database.rawQuery(
            "SELECT product_id , is_advanced_product FROM product WHERE ${tableHelper.mustUpdateKey} = 1",
            null
        )
        while (cursor.moveToNext()) {
            if (cursor.getIntOrZero("is_advanced_product") == 1) {
                refreshAdvancedProduct(cursor.getLongOrZero("product_id"))
            } else {
                refreshSimpleProduct(cursor.getLongOrZero("product_id"))
            }
        }
        cursor.close()
        // The flag is cleared for every product only after the loop, so every flagged row has been
        // refreshed first.
        G.database.execSQL("UPDATE product SET ${tableHelper.mustUpdateKey} = 0")
    }

    fun refreshProduct(productId: Long) {
        if (Product.isAdvancedProduct(productId))
            refreshAdvancedProduct(productId)
        else refreshSimpleProduct(productId)
    }

    fun refreshAdvancedProduct(productId: Long) {
        // The SKU ids are gathered and the cursor is closed before refreshSku runs its own queries
        // and writes.
        val skuIds = ArrayList<Long>()
        val cursor =
            G.database.rawQuery(
                "SELECT * FROM sku where product_id = $productId AND ${SkuManager.removeColumn} = 0",
                null
            )
        while (cursor.moveToNext()) {
            skuIds.add(cursor.getLongOrZero("sku_id"))
        }
        cursor.close()
        for (id in skuIds) {
            refreshSku(productId, id)
        }
    }

    fun refreshAllProducts() {
        for (id in Product.getProductIds()) {
            if (Product.isAdvancedProduct(id)) {
                refreshAdvancedProduct(id)
            } else {
                refreshSimpleProduct(id)
            }
        }
    }

    fun refreshSimpleProduct(productId: Long) {
        if (productId == 0L) return
        val storeList: ArrayList<InventoryRow> = ArrayList()
        val cursor =
            G.database.rawQuery(
                "SELECT * FROM in_out where product_id = $productId and $removeColumn = 0",
                null
            )
        while (cursor.moveToNext()) {
            val storeId = cursor.getLongOrZero("store_id")
            // An in_out row with is_sub = 1 adds its input and output to the sub columns and zero
            // to the main ones. Example: (in 10, out 4) plus a sub row (in 2, out 0) gives input
            // 10, output 4, sub_input 2, sub_output 0.
            val subJob = cursor.getIntOrZero("is_sub") == 1
            val input = if (subJob) 0.0 else cursor.getDouble("input")
            val output = if (subJob) 0.0 else cursor.getDouble("output")
            val subInput = if (subJob) cursor.getDouble("input") else 0.0
            val subOutput = if (subJob) cursor.getDouble("output") else 0.0
            storeList.add(InventoryRow(storeId, input, output, subInput, subOutput))
        }
        cursor.close()
        val combinedStoreList: ArrayList<InventoryRow> = ArrayList()
        // A row is built for every store that StoreTable lists. A store with no movements gets all
        // zeros, so its inventory row is reset instead of being left stale.
        for (id in StoreTable.listStoreIds()) {
            val inOutList: ArrayList<InventoryRow> = ArrayList()
            for (inOut in storeList) {
                if (inOut.storeId == id) {
                    inOutList.add(inOut)
                }
            }
            var tmpInput = 0.0
            var tmpOutput = 0.0
            var tmpSubInput = 0.0
            var tmpSubOutput = 0.0
            for (inOut in inOutList) {
                tmpInput = sumValues(tmpInput,inOut.input)
                tmpOutput = sumValues(tmpOutput,inOut.output)
                tmpSubInput = sumValues(tmpSubInput,inOut.subInput)
                tmpSubOutput = sumValues(tmpSubOutput,inOut.subOutput)
            }
            combinedStoreList.add(
                InventoryRow(
                    id,
                    tmpInput,
                    tmpOutput,
                    tmpSubInput,
                    tmpSubOutput
                )
            )
        }
        for (inventoryRow in combinedStoreList) {
            val invCursor = G.database.rawQuery(
                "SELECT * FROM inventory WHERE product_id = $productId and store_id = ${inventoryRow.storeId}"
                , null
            )
            // A check-then-write upsert. A missing row is inserted with sku_id 0, and an existing
            // one has all four quantity columns overwritten.
            if (invCursor.count == 0) {
                G.database.execSQL(
                    "INSERT INTO inventory (product_id,sku_id,store_id,input,output,sub_input,sub_output) VALUES ( $productId, 0 , ${inventoryRow.storeId}, ${inventoryRow.input}, ${inventoryRow.output}, ${inventoryRow.subInput}, ${inventoryRow.subOutput})"
                )
            } else {
                G.database.execSQL(
                    "UPDATE inventory SET input = ${inventoryRow.input}, output = ${inventoryRow.output},sub_input = ${inventoryRow.subInput}, sub_output = ${inventoryRow.subOutput}  WHERE product_id = $productId and store_id = ${inventoryRow.storeId}"
                )
            }
            invCursor.close()
        }
    }

    fun refreshSku(productId: Long, skuId: Long) {
        if (skuId == 0L) return
        if (productId == 0L) return
        val storeList: ArrayList<InventoryRow> = ArrayList()
        val cursor =
            G.database.rawQuery("SELECT * FROM in_out where sku_id = $skuId and $removeColumn = 0",
                null)
        while (cursor.moveToNext()) {
            val storeID = cursor.getLongOrZero("store_id")
            val input = cursor.getDouble("input")
            val output = cursor.getDouble("output")
            storeList.add(InventoryRow(storeID, input, output, 0.0, 0.0))
        }
        cursor.close()
        val combinedStoreList: ArrayList<InventoryRow> = ArrayList()
        for (id in StoreTable.listStoreIds()) {
            val inOutList: ArrayList<InventoryRow> = ArrayList()
            for (inOut in storeList) {
                if (inOut.storeId == id) {
                    inOutList.add(inOut)
                }
            }
            var tmpInput = 0.0
            var tmpOutput = 0.0
            for (inOut in inOutList) {
                tmpInput = sumValues(tmpInput , inOut.input)
                tmpOutput = sumValues(tmpOutput , inOut.output)
            }
            combinedStoreList.add(InventoryRow(id, tmpInput, tmpOutput, 0.0, 0.0))
        }
        for (inventoryRow in combinedStoreList) {
            val invCursor = G.database.rawQuery(
                "SELECT * FROM inventory WHERE sku_id = $skuId and store_id = ${inventoryRow.storeId}"
                , null)
            // The insert writes only input and output. The update key is sku_id and store, not
            // product_id, so each SKU keeps its own row per store.
            if (invCursor.count == 0) {
                G.database.execSQL(
                    "INSERT INTO inventory (product_id,sku_id , store_id , input , output) VALUES ( $productId, $skuId , ${inventoryRow.storeId}, ${inventoryRow.input}, ${inventoryRow.output})"
                )
            } else {
                G.database.execSQL(
                    "UPDATE inventory SET input = ${inventoryRow.input}, output = ${inventoryRow.output} WHERE sku_id = $skuId and store_id = ${inventoryRow.storeId}"
                )
            }
            invCursor.close()
        }
    }

    /**
     * Holds either one in_out movement or the per-store sums built from them, always already split
     * into main and sub quantities.
     */
    private class InventoryRow(
        val storeId: Long,
        val input: Double,
        val output: Double,
        val subInput: Double,
        val subOutput: Double
    )

    // Names other files call; each is a twin of a member above.
    fun getSummary(productId: Long): Summary = loadProductInventory(productId)
    /**
     * This one-argument overload goes through refreshProduct and rebuilds the whole product, not a
     * single SKU.
     */
    fun refreshSku(productId: Long) = refreshProduct(productId)
    fun skuInventory(skuId: Long): Double = getSkuTotal(skuId)
    fun skuInventoryInStore(skuId: Long, storeId: Long): Double = getSkuTotal(skuId, storeId)
    fun productInventoryInStore(productId: Long, storeId: Long): Pair<Double, Double> = getProductTotals(productId, storeId)
    /**
     * Refreshes every product whether or not it is flagged, and leaves the mustUpdateKey flags as
     * they are.
     */
    fun updateStock() = refreshAllProducts()
}
