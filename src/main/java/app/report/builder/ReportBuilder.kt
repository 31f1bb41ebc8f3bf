/*
 * Computes sales benefit and stock worth for the overview report, either as running totals on
 * ActivityReportRoot or as per-row details on ActivityReportDetails. loadOutputs walks every
 * non-removed in_out row and prices each output against the product's average buy price.
 * loadStockWorth walks every product and multiplies its current stock by a buy or sell price. Both
 * filters read ActivityReportRoot's shared selection and date state. When the details screen is
 * exporting, rows go to the shared excelArray, a header row is put in front of them, and the
 * activity is finished.
 */
package app.report.builder

import android.app.Activity
import android.database.Cursor

import app.adin.supermarket.R

import inventory.InventoryRepository

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.product.input_output.ActivityViewInOut
import ir.zallemex.supermarket.product.input_output.InOutTable
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.sku.SkuManager
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails.ReportItem
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot

import tools.AppUtils
import tools.CursorHelper
import tools.DB.DbRecords
import tools.MoneyFormat
import tools.excel.xls.ExcelRow

/**
 * The benefit part of the overview report: the benefit of sales, and the stock's worth
 * (sarmaye) at buy price and at sell price. Like the other builders, each loader adds to the
 * shared totals when given ActivityReportRoot, and lists rows (or Excel rows when exporting)
 * when given ActivityReportDetails.
 */
object ReportBuilder {

    /**
     * Sell benefit: each output of a product is worth its quantity times its price less the
     * product's average buy price. Outputs entered in the sub-unit use the average price divided
     * by the zarib. Rows are filtered by product selection and date range as in
     * ProductReportRows.reportInOut.
     */
    fun loadOutputs(activity: Activity) {
        // Caches the undivided average buy price per selection key, so each product or SKU is
        // looked up once per call; the sub-unit division is applied afterwards to a local copy,
        // never to the cached value.
        val averageBuyPrices = HashMap<String, Double>()
        val cursor = G.database.rawQuery("SELECT * FROM in_out WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            val output = CursorHelper.getDouble(cursor, "output")
            // Rows with no positive output, such as pure inputs, contribute no sell benefit.
            if (output <= 0.0) continue
            val productId = CursorHelper.getLongOrZero(cursor, "product_id")
            val skuId = CursorHelper.getLongOrZero(cursor, "sku_id")
            // Rows without a product id are dropped, as are rows for which Product.isFieldZero
            // returns false.
            if (productId == 0L || !Product.isFieldZero(productId)) continue
            // Builds keys of the form "sku5" or "product12", the same strings held in
            // ActivityReportRoot.selectedProducts.
            val key = if (skuId > 0) "sku$skuId" else "product$productId"
            if (!ActivityReportRoot.chkProducts.isChecked && !ActivityReportRoot.selectedProducts.contains(key)) continue

            val date = AppUtils.parseDateTimeToLong(CursorHelper.getString(cursor, InOutTable.dateTimeColumn))
            // The details screen applies its own date range, while the root screen uses the shared
            // range; a missing range lets every row through.
            val inRange = if (activity is ActivityReportDetails) {
                !activity.hasDateRange || (activity.startDate <= date && activity.endDate >= date)
            } else {
                !ActivityReportRoot.dateRangeSet || (ActivityReportRoot.startDate <= date && ActivityReportRoot.endDate >= date)
            }
            if (!inRange) continue

            var buyPrice = averageBuyPrices.getOrPut(key) {
                if (skuId > 0) Product.getAverageBuyPrice("sku", skuId) else Product.getAverageBuyPrice(id = productId)
            }
            val zarib = Product.getZarib(productId)
            // Example: an average buy price of 120 with a zarib of 12 gives a sub-unit buy price
            // of 10. A sub row with output 3 at price 15 then yields a benefit of 3 × (15 − 10) =
            // 15. A zarib of 0 leaves the main-unit price unchanged.
            if (CursorHelper.getIntOrZero(cursor, "is_sub") == 1 && zarib > 0.0) buyPrice /= zarib
            val price = CursorHelper.getDouble(cursor, "price")
            val benefit = output * (price - buyPrice)

            if (activity is ActivityReportRoot) {
                // Uses +=, so the result adds to whatever sellBenefit already holds from earlier
                // calls.
                ActivityReportRoot.sellBenefit += benefit
            } else if (activity is ActivityReportDetails) {
                if (activity.exportExcel) {
                    addOutputExcelRow(cursor, output, price, buyPrice, benefit)
                } else {
                    addOutputRow(activity, cursor, output, benefit)
                }
            }
        }
        cursor.close()
        if (activity is ActivityReportDetails && activity.exportExcel) {
            // The header is inserted at index 0 after all rows are appended, so it lands first.
            // Its seven columns match the cells written by addOutputExcelRow.
            ActivityReportRoot.excelArray.add(0, ExcelRow().apply {
                cells.add(activity.getString(R.string.id))
                cells.add(activity.getString(R.string.product_name))
                cells.add(activity.getString(R.string.numbers))
                cells.add(activity.getString(R.string.sell_price) + " (" + G.currency + ")")
                cells.add(activity.getString(R.string.buy_price) + " (" + G.currency + ")")
                cells.add(activity.getString(R.string.benefit) + " (" + G.currency + ")")
                cells.add(activity.getString(R.string.date_time))
            })
            // Once the export rows are built, the details screen is closed.
            activity.finish()
        }
    }

    /** Stock worth at the products' buy price. */
    fun loadProductBenefits(activity: Activity) {
        loadStockWorth(activity, true)
    }

    /** Stock worth at the products' sell price. */
    fun loadInventoryBenefits(activity: Activity) {
        loadStockWorth(activity, false)
    }

    /**
     * Sums, for every product in stock, its stock in main units (sub-unit stock divided by the
     * zarib, as in ProductReportRows.reportInventory) times its buy or sell price. Products without
     * stock add nothing and are not listed. Stock is the current state, so no date range applies.
     */
    private fun loadStockWorth(activity: Activity, byBuyPrice: Boolean) {
        for (productId in Product.getProductIds()) {
            // Only "product" keys are checked here, so a selection that holds only SKU keys for a
            // product does not include that product.
            if (!ActivityReportRoot.chkProducts.isChecked && !ActivityReportRoot.selectedProducts.contains("product$productId")) continue
            val product = DbRecords.loadProduct(productId)
            // Stock over all stores as (main, sub).
            val (stock, subStock) = InventoryRepository.getProductTotals(productId, 0L)
            // Example: a stock of 2, a sub-stock of 6 and a zarib of 12 give an inventory of 2.5
            // main units. At a price of 40 the worth is 100. When the zarib is 0 or less, sub-unit
            // stock is ignored.
            var inventory = stock
            if (product.zarib > 0.0) inventory += subStock / product.zarib
            // Zero or negative stock is skipped, so negative stock never subtracts from the
            // totals.
            if (inventory <= 0.0) continue
            val price = if (byBuyPrice) product.buyPrice else product.sellPrice
            val worth = inventory * price

            if (activity is ActivityReportRoot) {
                // The same method fills either sarmayeBuy or sarmayeSell, depending on which
                // public wrapper called it.
                if (byBuyPrice) ActivityReportRoot.sarmayeBuy += worth else ActivityReportRoot.sarmayeSell += worth
            } else if (activity is ActivityReportDetails) {
                if (activity.exportExcel) {
                    ActivityReportRoot.excelArray.add(ExcelRow().apply {
                        // These six cells line up with the header added after the loop.
                        cells.add("" + productId)
                        cells.add(product.name)
                        cells.add("" + inventory)
                        cells.add(product.unit)
                        cells.add("" + price)
                        cells.add("" + worth)
                    })
                } else {
                    ActivityReportDetails.arrayAll.add(ReportItem().apply {
                        itemId = productId
                        title = AppUtils.wrapBold(product.name)
                        description = activity.getString(R.string.inventory) + " : " + MoneyFormat.formatLocalized(inventory) + " " + product.unit
                        description2 = activity.getString(if (byBuyPrice) R.string.inventory_fund_buy_price else R.string.inventory_fund_by_sell_price) +
                                " : " + AppUtils.wrapBold(MoneyFormat.formatLocalized(worth) + " " + G.currency)
                        prefix = "product_"
                        targetClass = ActivityViewProduct::class.java
                        extraKey = "product_id"
                        extraValue = activity.getString(R.string.ic_lin_box)
                        amount = worth
                        // Stock rows carry the product's update time as endDate, whereas output
                        // rows set startDate from the transaction time.
                        endDate = product.updateTime
                    })
                }
            }
        }
        if (activity is ActivityReportDetails && activity.exportExcel) {
            // The header row is prepended last so it appears first. Its price and worth labels
            // follow byBuyPrice, matching the price used in the rows.
            ActivityReportRoot.excelArray.add(0, ExcelRow().apply {
                cells.add(activity.getString(R.string.id))
                cells.add(activity.getString(R.string.product_name))
                cells.add(activity.getString(R.string.count_inventory))
                cells.add(activity.getString(R.string.count_unit))
                cells.add(activity.getString(if (byBuyPrice) R.string.buy_price else R.string.sell_price) + " (" + G.currency + ")")
                cells.add(activity.getString(if (byBuyPrice) R.string.inventory_fund_buy_price else R.string.inventory_fund_by_sell_price) + " (" + G.currency + ")")
            })
            activity.finish()
        }
    }

    /**
     * For an SKU row the SKU name is appended after " - "; otherwise only the product name is
     * used.
     */
    private fun productName(productId: Long, skuId: Long): String =
        if (skuId > 0) Product.getName(productId) + " - " + SkuManager.getName(skuId) else Product.getName(productId)

    /**
     * Reads the ids, the is_sub flag and the date from the cursor's current row, so it must run
     * before the loop moves the cursor.
     */
    private fun addOutputRow(activity: ActivityReportDetails, cursor: Cursor, output: Double, benefit: Double) {
        val productId = CursorHelper.getLongOrZero(cursor, "product_id")
        val skuId = CursorHelper.getLongOrZero(cursor, "sku_id")
        // The unit label follows the row's is_sub flag, matching the zarib division that
        // loadOutputs applied to the buy price.
        val unit = if (CursorHelper.getIntOrZero(cursor, "is_sub") == 1) Product.getUnitSub(productId) else Product.getUnit(productId)
        val dateTime = CursorHelper.getString(cursor, InOutTable.dateTimeColumn)
        ActivityReportDetails.arrayAll.add(ReportItem().apply {
            itemId = CursorHelper.getLongOrZero(cursor, "in_out_id")
            title = AppUtils.wrapBold(productName(productId, skuId)) + " " + activity.getString(R.string.numbers) + " : " + MoneyFormat.format2(output) + " " + unit
            description = activity.getString(R.string.benefit) + " : " + AppUtils.wrapBold(MoneyFormat.formatLocalized(benefit) + " " + G.currency)
            description2 = activity.getString(R.string.date_time) + " : " + dateTime
            prefix = "in_out_"
            targetClass = ActivityViewInOut::class.java
            extraKey = "in_out_id"
            extraValue = activity.getString(R.string.ic_lin_output)
            amount = benefit
            // startDate is parsed with parseDateToLong, while the range filter in loadOutputs
            // parses the same column with parseDateTimeToLong.
            startDate = AppUtils.parseDateToLong(dateTime)
        })
    }

    /**
     * The buyPrice written here is the per-row value, already divided by the zarib for sub-unit
     * rows, so its Excel column matches the benefit next to it.
     */
    private fun addOutputExcelRow(cursor: Cursor, output: Double, price: Double, buyPrice: Double, benefit: Double) {
        val productId = CursorHelper.getLongOrZero(cursor, "product_id")
        ActivityReportRoot.excelArray.add(ExcelRow().apply {
            cells.add("" + CursorHelper.getLongOrZero(cursor, "in_out_id"))
            cells.add(productName(productId, CursorHelper.getLongOrZero(cursor, "sku_id")))
            cells.add("" + output)
            cells.add("" + price)
            cells.add("" + buyPrice)
            cells.add("" + benefit)
            cells.add(CursorHelper.getString(cursor, InOutTable.dateTimeColumn))
        })
    }
}
