/*
 * Turns rows from the in_out, product and sku tables into report output for the report screens.
 * Each report function reads a cursor or the product id list, filters records by the selections
 * and date range held on ActivityReportRoot, and then takes one of three paths. For an
 * ActivityReportDetails screen it adds a ReportItem to ActivityReportDetails.items, or an ExcelRow
 * to ActivityReportRoot.excelArray when isExportExcel is set. For other screens it only raises
 * counters and totals on ActivityReportRoot, which are only added to here and never reset. In
 * Excel mode the header row is inserted at index 0 after all data rows, and then the activity is
 * finished.
 */
package app.report.builder

import android.app.Activity
import android.database.Cursor

import app.adin.supermarket.R

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.category.ProductCategoryStore
import ir.zallemex.supermarket.product.input_output.ActivityViewInOut
import ir.zallemex.supermarket.product.input_output.InOutTable
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.sku.ActivityViewSKU
import ir.zallemex.supermarket.product.product.sku.SkuManager
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails.ReportItem
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import ir.zallemex.supermarket.report.report_all.ReportTableNames as ReportKeys

import inventory.InventoryRepository

import kotlin.math.max

import tools.DB.DbRecords
import tools.MoneyFormat
import tools.activity.ActivityRoot
import tools.custom_views.MyDateView
import tools.excel.xls.ExcelRow
import tools.AppUtils
import tools.CursorHelper

/**
 * Row-building for report results.
 *
 * This object is responsible for:
 * - Extracting aggregate values from database cursors
 * - Generating ReportItem instances for UI display
 * - Creating Excel export rows for product and inventory data
 */
object ProductReportRows {

    //region Row Construction Helpers

    /**
     * Builds a complete report row representing a single in_out record.
     * Contains price, quantity, date, and linked product/sku names.
     */
    fun buildInOutRow(cursor: Cursor): ReportItem {
        val accessors = CursorHelper

        // An id column read through getLongOrZero gives 0 when there is no SKU, and later branches
        // use skuId > 0 to tell SKU records apart.
        val productId = accessors.getLongOrZero(cursor, "product_id")
        val skuId = accessors.getLongOrZero(cursor, "sku_id")
        // The shown quantity is the larger of the two columns, so input 0 and output 5 gives 5,
        // whichever side the record is on.
        val amount = max(
            accessors.getDouble(cursor, "input"),
            accessors.getDouble(cursor, "output")
        )
        // Only is_sub equal to 1 selects the product's sub unit. Any other value uses the main
        // unit.
        val unit = if (accessors.getIntOrZero(cursor, "is_sub") == 1) {
            Product.instance.getSubUnit(productId)
        } else {
            Product.instance.getMainUnit(productId)
        }

        val item = ReportItem().apply {
            itemId = accessors.getLongOrZero(cursor, "in_out_id")

            // SKU records show "<product name> - <sku name>". Records without a SKU show only the
            // product name.
            val name = if (skuId > 0)
                "${Product.instance.getName(productId)} - ${SkuManager.instance.getName(skuId)}"
            else Product.instance.getName(productId)

            // The title is the bold name followed by the localized quantity label, the formatted
            // amount and the unit chosen above.
            title = AppUtils.instance.wrapBold(name) +
                    " ${ActivityRoot.currentActivity.getString(R.string.numbers)} : ${MoneyFormat.format2(amount)} $unit"

            description = ActivityRoot.currentActivity.getString(R.string.price) +
                    " : ${MoneyFormat.formatLocalized(accessors.getDouble(cursor, "price"))} ${G.currency}"

            description2 =
                "${ActivityRoot.currentActivity.getString(R.string.date_time)} : " +
                        accessors.getString(cursor, InOutTable.instance.dateTimeColumn)

            // prefix, targetClass and extraKey tie this item to ActivityViewInOut under the
            // in_out_id key.
            prefix = "in_out_"
            targetClass = ActivityViewInOut::class.java
            extraKey = "in_out_id"

            // The icon depends only on input > 0, so a record with input 0 always gets the output
            // icon.
            extraValue =
                if (accessors.getDouble(cursor, "input") > 0.0)
                    ActivityRoot.currentActivity.getString(R.string.ic_lin_input)
                else ActivityRoot.currentActivity.getString(R.string.ic_lin_output)

            // startDate holds the record's date time parsed to a long.
            startDate = AppUtils.instance.parseDateToLong(
                accessors.getString(cursor, InOutTable.instance.dateTimeColumn)
            )

            // endDate takes the column named by Person.instance.updateTimeColumn from this in_out
            // cursor.
            endDate = AppUtils.instance.getCursorLong(cursor, Person.instance.updateTimeColumn)
        }

        // The item goes into the shared static list as well as being returned, so callers that
        // ignore the result (addInOutRow) still get it listed. Calling this twice for one record
        // lists it twice.
        ActivityReportDetails.items.add(item)
        return item
    }

    /**
     * Orchestrates addition of in/out rows based on export mode.
     * Records without input (or output) are skipped in the input (or output) report.
     */
    private fun addInOutRow(
        input: Double,
        output: Double,
        cursor: Cursor,
        report: ActivityReportDetails
    ) {
        // In the input report, a record with input 0 is dropped, and the output report does the
        // same for output 0. Any other reportKey passes both checks, so such reports list every
        // record.
        if (input == 0.0 && report.reportKey == ReportKeys.input) return
        if (output == 0.0 && report.reportKey == ReportKeys.output) return

        // Export mode passes only the record id, because buildInOutSheet reloads the full record
        // through DbRecords.
        if (report.isExportExcel)
            buildInOutSheet(CursorHelper.getLongOrZero(cursor, "in_out_id"))
        else
            buildInOutRow(cursor)
    }

    /**
     * Adds a full inventory summary row for the requested product.
     */
    private fun addProductRow(
        report: ActivityReportDetails,
        productId: Long
    ) {
        // Export mode adds a spreadsheet row and screen mode adds a list item. Both take only the
        // product id.
        if (report.isExportExcel)
            buildProductSheetRow(productId)
        else
            buildProductRow(productId)
    }

    /**
     * Creates UI-ready product summary entry.
     */
    fun buildProductRow(productId: Long): ReportItem {
        // Loads the product record once for its name, units, zarib and update time. The inventory
        // figures come from InventoryRepository.
        val product = DbRecords.getProduct(productId)
        val item = ReportItem().apply {

            this.itemId = productId
            // The title is the product's category path, not its name. The name appears in the
            // description.
            title =
                ProductCategoryStore.getFullPath(productId)

            // Starts as total stock in main units, for example "12 box".
            var inventoryText =
                MoneyFormat.formatLocalized(InventoryRepository.getSummary(productId).total) +
                        " " + product.unit

            // When zarib is above 0, sub-unit stock is added as a second figure, for example "12
            // box and 3 piece". With zarib 0 only the main figure is shown.
            if (product.zarib > 0.0) {
                inventoryText +=
                    " ${ActivityRoot.currentActivity.getString(R.string.and)} " +
                            MoneyFormat.formatLocalized(
                                InventoryRepository.getSummary(productId)
                                    .subTotal
                            ) +
                            " ${product.unitSub}"
            }

            // The description is HTML: the product name, a <br>, and then the inventory text in
            // small type.
            description =
                "${product.name}<br>" +
                        AppUtils.instance.wrapSmall(
                            "(${ActivityRoot.currentActivity.getString(R.string.inventory)} : $inventoryText)"
                        )

            this.prefix = "product_"
            this.targetClass = ActivityViewProduct::class.java
            this.extraKey = "product_id"
            this.extraValue = ActivityRoot.currentActivity.getString(R.string.ic_lin_box)
            // endDate carries the product's update time.
            this.endDate = product.updateTime
        }

        // Like buildInOutRow, the item is both added to the shared list and returned.
        ActivityReportDetails.items.add(item)
        return item
    }

    //endregion
    //region Totals & Summary Accumulation


    /**
     * Adds the record's quantity and money to the report totals.
     */
    private fun accumulateTotals(
        cursor: Cursor,
        productId: Long,
        input: Double,
        price: Double,
        output: Double
    ) {
        // The quantity is the larger of input and output, so it is positive for whichever side the
        // record uses.
        var quantity = max(
            CursorHelper.getDouble(cursor, "input"),
            CursorHelper.getDouble(cursor, "output")
        )

        // Sub-unit quantities are converted to main units by dividing by zarib. For example, 24
        // pieces with zarib 12 count as 2. A zarib of 0 or less leaves the quantity unconverted
        // and avoids dividing by zero.
        if (CursorHelper.getIntOrZero(cursor, "is_sub") == 1) {
            if (Product.instance.getZarib(productId) > 0.0)
                quantity /= Product.instance.getZarib(productId)
        }

        // Money uses the raw input or output times price, not the converted quantity. For example,
        // input 24 at price 5 adds 120 to allPayedMoneyBuy. A record with both columns at 0
        // changes nothing.
        if (input > 0.0) {
            ActivityReportRoot.inputAmount += quantity
            ActivityReportRoot.allPayedMoneyBuy += input * price
        } else if (output > 0.0) {
            ActivityReportRoot.outputAmount += quantity
            ActivityReportRoot.allReceivedMoneySell += output * price
        }
    }
    //endregion
    //region Ordering Logic
    /**
     * Comparators for sorted report outputs.
     */
    private fun compareById(c1: ReportItem, c2: ReportItem): Int =
        c1.startDate.compareTo(c2.startDate)

    /**
     * Sorts ascending by amount. reportLowStock sets amount to the stock level, so the lowest
     * stock comes first.
     */
    private fun compareByValue(c1: ReportItem, c2: ReportItem): Int =
        c1.amount.compareTo(c2.amount)

    //endregion
    //region REPORT :  In/Out Product List

    /**
     * Main handler for input/output reports.
     * Supports filters such as date range and selected products/services.
     */
    fun reportInOut(activity: android.app.Activity) {
        // Every non-removed in_out record is read, and all filtering happens in Kotlin below.
        val cursor = G.database.rawQuery(
            "SELECT * FROM in_out where remove = 0", null
        )

        while (cursor.moveToNext()) {
            val productId = CursorHelper.getLongOrZero(cursor, "product_id")
            val skuId = CursorHelper.getLongOrZero(cursor, "sku_id")

            // && binds tighter than ||, so a record is skipped when both ids are 0, or whenever
            // isFieldZero returns false for its product.
            if (skuId == 0L && productId == 0L || !Product.instance.isFieldZero(productId)) continue

            // When chkProducts is unchecked, only records picked in selectedProducts pass. SKU
            // records are matched by "sku<id>" and others by "product<id>", so skuId 7 needs
            // "sku7" even if its product is selected.
            if (skuId > 0) {
                if (!ActivityReportRoot.chkProducts.isChecked())
                    if (!ActivityReportRoot.selectedProducts.contains("sku$skuId")) continue
            } else {
                if (!ActivityReportRoot.chkProducts.isChecked())
                    if (!ActivityReportRoot.selectedProducts.contains("product$productId")) continue
            }

            // The record's date time is parsed once for the range check below.
            val recordDate =
                AppUtils.instance.parseDateTimeToLong(
                    CursorHelper.getString(
                        cursor,
                        InOutTable.instance.dateTimeColumn
                    )
                )

            val amount =
                CursorHelper.getDouble(cursor, "input")
            val outputAmount =
                CursorHelper.getDouble(cursor, "output")
            val price =
                CursorHelper.getDouble(cursor, "price")

            // The range check is inclusive at both ends. Inside a date range, a details screen
            // only gets rows and other screens only get totals.
            if (ActivityReportRoot.isDateRangeSet &&
                ActivityReportRoot.endDate >= recordDate &&
                ActivityReportRoot.startDate <= recordDate
            ) {
                if (activity is ActivityReportDetails)
                    addInOutRow(amount, outputAmount, cursor, activity)
                else
                    accumulateTotals(cursor, productId, amount, price, outputAmount)

            } else if (!ActivityReportRoot.isDateRangeSet) {
                // Without a date range, totals are accumulated for every record on any screen, and
                // a details screen also gets its rows.
                accumulateTotals(cursor, productId, amount, price, outputAmount)
                if (activity is ActivityReportDetails)
                    addInOutRow(amount, outputAmount, cursor, activity)
            }
        }

        // The cursor is closed before the export header is added, because no more rows are needed.
        cursor.close()

        // The header is built last with id 0 so that it is inserted at index 0 above the data
        // rows. The activity is then finished because the export needs no list screen.
        if (activity is ActivityReportDetails && activity.isExportExcel) {
            buildInOutSheet(0)
            activity.finish()
        }
    }

    /**
     * Builds one Excel export row for an in/out item.
     * Handles product, SKU, and unit resolution; an id of 0 adds the header row.
     */
    fun buildInOutSheet(inOutId: Long) {
        // Id 0 inserts the nine-column header at the front. The else branch must add its cells in
        // the same order.
        if (inOutId == 0L) {
            ActivityReportRoot.excelArray.add(
                0,
                ExcelRow().apply {
                    cells.add(ActivityRoot.currentActivity.getString(R.string.id))
                    cells.add(ActivityRoot.currentActivity.getString(R.string.product_or_service_name))
                    cells.add(ActivityRoot.currentActivity.getString(R.string.price) + " (" + G.currency + ")")
                    cells.add(ActivityRoot.currentActivity.getString(R.string.numbers))
                    cells.add(ActivityRoot.currentActivity.getString(R.string.unit))
                    cells.add(ActivityRoot.currentActivity.getString(R.string.date_time))
                    cells.add(ActivityRoot.currentActivity.getString(R.string.more_info))
                    cells.add(ActivityRoot.currentActivity.getString(R.string.invoice_info))
                    cells.add(ActivityRoot.currentActivity.getString(R.string.expire_date))
                }
            )
        } else {
            // Each data row reloads the whole record by id, so the cursor that found it is not
            // needed here.
            val inOut = DbRecords.getInOut(inOutId)

            ActivityReportRoot.excelArray.add(
                ExcelRow().apply {
                    val productId = inOut.productId
                    val skuId = inOut.skuId
                    val isSub = inOut.isSub == 1

                    // Values are prefixed with "" to turn them into strings, so null fields become
                    // the text "null".
                    cells.add("" + inOut.id)
                    cells.add("" + if (skuId > 0)
                        "${Product.instance.getName(productId)} - ${SkuManager.instance.getName(skuId)}"
                    else Product.instance.getName(productId)
                    )
                    cells.add("" + inOut.price)
                    // As in buildInOutRow, the quantity column is the larger of input and output.
                    cells.add("" + max(inOut.input, inOut.output))

                    // is_sub 1 picks the sub unit name and anything else picks the main unit,
                    // matching the row built for the screen.
                    if (isSub) cells.add("" + Product.instance.getSubUnit(productId))
                    else cells.add("" + Product.instance.getMainUnit(productId))

                    cells.add("" + inOut.dateTime)
                    cells.add("" + inOut.info)
                    cells.add("" + inOut.invoiceInfo)
                    cells.add("" + inOut.expiryDate)
                }
            )
        }
    }

    //endregion
    //region REPORT : Product List

    /**
 * Scans expiring products and builds report entries/excel rows.
 */
    fun reportExpiring(activity: android.app.Activity) {
        // All non-removed in_out records are scanned. Only unfinished input batches with an expiry
        // date can be reported.
        val cursor = G.database.rawQuery(
            "SELECT * FROM in_out WHERE remove = 0", null
        )

        // These lists hold distinct ids for the expiring count on non-detail screens.
        val expiringSkuIds = mutableListOf<Long>()
        val expiringProductIds = mutableListOf<Long>()

        while (cursor.moveToNext()) {
            // Records with input 0 are output records, and they are skipped because only incoming
            // batches carry stock that can expire.
            val isOutput =
                CursorHelper.getDouble(
                    cursor,
                    "input"
                ) == 0.0

            if (isOutput) continue

            val finished =
                CursorHelper.getIntOrZero(cursor, "is_finish") == 1

            // Batches flagged is_finish = 1 are skipped.
            if (finished) continue

            val productId =
                CursorHelper.getLongOrZero(cursor, "product_id")

            // Records without a product are skipped before the product lookups below.
            if (productId == 0L) continue

            // As in reportInOut, records whose product makes isFieldZero return false are skipped.
            if (!Product.instance.isFieldZero(productId)) continue

            val skuId =
                CursorHelper.getLongOrZero(cursor, "sku_id")

            val expireType =
                CursorHelper.getIntOrZero(cursor, "expiry_date_type")

            val expiryDateString =
                CursorHelper.getString(cursor, "expiry_date")

            // Batches stored without an expiry date are never reported.
            if (expiryDateString.isEmpty()) continue

            // The look-ahead window comes from the SKU for SKU records and from the product
            // otherwise. An inactive SKU skips the whole record through the continue inside the
            // when.
            val minExpireDays =
                when {
                    skuId > 0 -> {
                        if (!SkuManager.instance.isActive(skuId)) continue
                        SkuManager.instance.getMinExpire(skuId)
                    }
                    productId > 0 -> Product.instance.getMinExpire(productId)
                    else -> 0L
                }

            // The look-ahead date is today plus the product's or SKU's minimum expire days. It
            // uses the shamsi calendar when expiry_date_type equals MyDateView.getNoMode() (the type
            // the date picker gives shamsi dates) and the
            // slashed gregorian date otherwise, so it matches the format the expiry date was
            // stored in.
            val expiringDate =
                if (expireType == MyDateView.getNoMode())
                    AppUtils.instance.addDaysToDateAsInt(
                        AppUtils.instance.shamsiDate,
                        minExpireDays.toInt()
                    )
                else
                    AppUtils.instance.addDaysToDateAsInt(
                        AppUtils.instance.gregorianDateSlashed,
                        minExpireDays.toInt()
                    )

            // A batch is expiring when the look-ahead date is on or after its expiry date. With a
            // window of 10 days, a batch due in 7 days counts, one due in 15 does not, and one
            // already past also counts.
            val expiring =
                expiringDate >= AppUtils.instance.parseDateToLong(
                    expiryDateString
                )

            if (!expiring) continue

            // Detail screens build rows here. Other screens only collect ids for the count.
            if (activity is ActivityReportDetails) {
                // When isShowAmounts is false, the product must be selected, and a SKU record also
                // needs its SKU selected. An exception thrown by these checks is swallowed and the
                // row is kept.
                try {
                    if (!activity.isShowAmounts)
                        if (!ActivityReportRoot.selectedProducts.contains("product$productId"))
                            continue
                    if (skuId > 0) {
                        if (!activity.isShowAmounts)
                            if (!ActivityReportRoot.selectedProducts.contains("sku$skuId"))
                                continue
                    }
                } catch (_: Exception) {
                }

                // In export mode, SKU records use the SKU's name, stock, barcode and info, while
                // other records use the product's. These four cells match the header added after
                // the loop.
                if (activity.isExportExcel) {
                    ActivityReportRoot.excelArray.add(
                        ExcelRow().apply {
                            if (skuId > 0) {
                                val sku = DbRecords.loadSku(skuId)

                                cells.add(sku.name)
                                cells.add(
                                    MoneyFormat.format2(
                                        InventoryRepository.loadSkuInventory(skuId)
                                            .total
                                    )
                                )
                                cells.add(sku.barCode)
                                cells.add(sku.info)
                            } else {
                                val product =
                                    DbRecords.getProduct(productId)

                                cells.add(product.name)
                                cells.add(
                                    MoneyFormat.format2(
                                        InventoryRepository.getSummary(productId)
                                            .total
                                    )
                                )
                                cells.add(product.barCode)
                                cells.add(product.info)
                            }
                        }
                    )
                } else {
                    // The screen row always uses the product, even for SKU records, and shows its
                    // total stock in main units.
                    val product =
                        DbRecords.getProduct(productId)

                    ActivityReportDetails.items.add(
                        ReportItem().apply {
                            // itemId is the in_out id, so the item opens the batch record rather
                            // than the product.
                            itemId =
                                CursorHelper.getLongOrZero(
                                    cursor,
                                    "in_out_id"
                                )

                            // The title is the product name followed by the raw expiry date string
                            // in small type.
                            title =
                                "${product.name} " +
                                        "(${AppUtils.instance.wrapSmall(
                                            "${activity.getString(R.string.expire_date)} " +
                                                    CursorHelper.getString(
                                                        cursor,
                                                        "expiry_date"
                                                    )
                                        )})"

                            description =
                                "${activity.getString(R.string.inventory_all)} : " +
                                        "${MoneyFormat.formatLocalized(
                                            InventoryRepository.getSummary(productId)
                                                .total
                                        )} ${product.unit}"

                            prefix = "product_"
                            // targetClass and extraKey point at ActivityViewInOut and in_out_id,
                            // although prefix is "product_".
                            targetClass =
                                ActivityViewInOut::class.java
                            extraKey = "in_out_id"
                            extraValue =
                                ActivityRoot.currentActivity.getString(
                                    R.string.ic_lin_box
                                )
                            endDate = product.updateTime

                            // startDate holds the parsed expiry date, and the sort after the loop
                            // uses it to put the earliest expiry first.
                            startDate =
                                AppUtils.instance.parseDateToLong(
                                    CursorHelper.getString(
                                        cursor,
                                        "expiry_date"
                                    )
                                )
                        }
                    )
                }
            } else {
                // Overview screens only count here. SKU records add their sku id and product-only
                // records add their product id to separate lists, and an id already present is not
                // added again.
                if (skuId > 0) {
                    if (!expiringSkuIds.contains(skuId))
                        expiringSkuIds.add(skuId)
                }

                if (skuId == 0L && productId > 0) {
                    if (!expiringProductIds.contains(productId))
                        expiringProductIds.add(productId)
                }
            }
        }

        cursor.close()

        // The count is distinct SKUs plus distinct product-only records. On a details screen both
        // lists stay empty, so the count is set to 0.
        ActivityReportRoot.productsExpireSoonCount =
            (expiringSkuIds.size + expiringProductIds.size).toLong()

        // Sorts the shared list ascending by startDate, which here is the expiry date.
        ActivityReportDetails.items.sortWith { c1, c2 ->
            compareById(c1, c2)
        }

        // The four-column header is inserted at index 0 after the data rows, and then the export
        // activity is finished.
        if (activity is ActivityReportDetails &&
            activity.isExportExcel
        ) {
            ActivityReportRoot.excelArray.add(
                0,
                ExcelRow().apply {
                    cells.add(ActivityRoot.currentActivity.getString(R.string.product_name))
                    cells.add(ActivityRoot.currentActivity.getString(R.string.inventory))
                    cells.add(ActivityRoot.currentActivity.getString(R.string.barcode))
                    cells.add(ActivityRoot.currentActivity.getString(R.string.more_info))
                }
            )

            activity.finish()
        }
    }

    /**
     * Builds rows for products/skus running below inventory limits.
     */
    fun reportLowStock(activity: android.app.Activity) {
        // Non-removed products are checked in this pass and SKUs in the second pass below.
        val cursor = G.database.rawQuery(
            "SELECT * FROM product WHERE " +
                    Product.instance.removeColumn + " =0",
            null
        )

        while (cursor.moveToNext()) {
            // Products with is_advanced_product = 1 are left out of this pass.
            if (CursorHelper.getIntOrZero(
                    cursor,
                    "is_advanced_product"
                ) == 1
            ) continue

            val productId =
                CursorHelper.getLongOrZero(cursor, "product_id")

            val minInventory =
                CursorHelper.getDouble(cursor, "min_inventory")

            val zarib =
                CursorHelper.getDouble(cursor, "zarib")

            // Products with min_inventory 0 are never listed or counted.
            if (minInventory == 0.0) continue

            val summary =
                InventoryRepository.getSummary(productId)

            // Stock is measured in main units, and sub-unit stock is folded in below.
            var inventory = summary.total

            // For example, a total of 3, a subTotal of 6 and zarib 12 give 3.5. A zarib of 0 skips
            // the sub-unit stock.
            if (zarib != 0.0) {
                inventory += summary.subTotal / zarib
            }

            // Only stock at or below the minimum is reported, so stock 3.5 against a minimum of 5
            // is listed, and stock exactly equal to the minimum is listed too.
            if (inventory > minInventory) continue

            if (activity is ActivityReportDetails) {
                // When isShowAmounts is false, only selected products are kept. An exception from
                // the check is swallowed and the row is kept.
                try {
                    if (!activity.isShowAmounts)
                        if (!ActivityReportRoot.selectedProducts.contains("product$productId"))
                            continue
                } catch (_: Exception) {
                }

                // The export cells are name, converted stock, barcode and info, in that order to
                // match the header.
                if (activity.isExportExcel) {
                    ActivityReportRoot.excelArray.add(
                        ExcelRow().apply {

                            cells.add(
                                CursorHelper.getString(cursor, "name")
                            )

                            cells.add(MoneyFormat.format2(inventory))

                            cells.add(
                                CursorHelper.getString(
                                    cursor,
                                    "bar_code"
                                )
                            )

                            cells.add(
                                CursorHelper.getString(
                                    cursor,
                                    Product.instance.infoColumn
                                )
                            )
                        }
                    )
                } else {
                    // The screen row opens ActivityViewProduct. It carries the converted stock
                    // both as text and in amount for sorting.
                    ActivityReportDetails.items.add(
                        ReportItem().apply {
                            itemId = productId

                            title = CursorHelper.getString(cursor,"name")
                            description = "${activity.getString(R.string.inventory)} : " +
                                "${MoneyFormat.formatLocalized(inventory)} " +
                                CursorHelper.getString(cursor, "unit")
                            prefix = "product_"
                            targetClass = ActivityViewProduct::class.java
                            extraKey = "product_id"
                            extraValue =
                                ActivityRoot.currentActivity.getString(R.string.ic_lin_box)
                            endDate =
                            CursorHelper.getLongOrZero(cursor,
                                    Product.instance.updateTimeColumn
                                )
                            // amount is the value compareByValue sorts on.
                            amount = inventory
                        }
                    )
                }
            } else {
                // Non-detail screens only increase the shared low-stock counter. SKUs below add to
                // the same counter.
                ActivityReportRoot.productsLowInventoryCount++
            }
        }

        cursor.close()

        // The second pass checks SKUs against their own min_inventory.
        val skuCursor =
            G.database.rawQuery(
                "SELECT * FROM sku WHERE " +
                        SkuManager.instance.removeColumn +
                        " =0",
                null
            )

        while (skuCursor.moveToNext()) {
            val skuId =
                CursorHelper.getLongOrZero(skuCursor, "sku_id")

            val productId =
                CursorHelper.getLongOrZero(skuCursor, "product_id")

            val minInventory =
                CursorHelper.getDouble(skuCursor, "min_inventory")

            // As for products, SKUs with min_inventory 0 are never reported.
            if (minInventory == 0.0) continue

            // SKU stock uses only its total, with no sub-unit conversion.
            val inventory =
                InventoryRepository.loadSkuInventory(skuId)
                    .total

            // The rule matches the product pass: stock at or below the minimum is reported.
            if (inventory > minInventory) continue

            // SKU rows are filtered by their "sku<id>" selection key. An exception is swallowed as
            // in the product pass.
            if (activity is ActivityReportDetails) {
                try {
                    if (!activity.isShowAmounts)
                        if (!ActivityReportRoot.selectedProducts.contains("sku$skuId"))
                            continue
                } catch (_: Exception) {
                }

                if (activity.isExportExcel) {
                    ActivityReportRoot.excelArray.add(
                        ExcelRow().apply {

                            cells.add(
                                CursorHelper.getString(skuCursor, "name")
                            )

                            cells.add(MoneyFormat.format2(inventory))

                            cells.add(
                                CursorHelper.getString(
                                    skuCursor,
                                    "bar_code"
                                )
                            )

                            cells.add(
                                CursorHelper.getString(
                                    skuCursor,
                                    SkuManager.instance.infoColumn
                                )
                            )
                        }
                    )
                } else {
                    ActivityReportDetails.items.add(
                        ReportItem().apply {
                            itemId = skuId

                            title =
                                CursorHelper.getString(skuCursor, "name")

                            // SKU rows show the parent product's main unit, because the SKU
                            // cursor's own unit is not read.
                            description =
                                "${activity.getString(R.string.inventory)} : " +
                                        "${MoneyFormat.formatLocalized(inventory)} " +
                                        Product.instance.getMainUnit(productId)

                            prefix = "product_"
                            // SKU rows open ActivityViewSKU under the sku_id key.
                            targetClass = ActivityViewSKU::class.java
                            extraKey = "sku_id"
                            extraValue =
                                ActivityRoot.currentActivity.getString(R.string.ic_lin_box)
                            endDate =
                            CursorHelper.getLongOrZero(skuCursor,
                                    SkuManager.instance.updateTimeColumn
                                )
                            amount = inventory
                        }
                    )
                }
            } else {
                // Low SKUs add to the same counter as low products.
                ActivityReportRoot.productsLowInventoryCount++
            }
        }

        skuCursor.close()

        // Products and SKUs are sorted together by amount, lowest stock first.
        ActivityReportDetails.items.sortWith { c1, c2 ->
            compareByValue(c1, c2)
        }

        // The header goes in last at index 0, and then the export activity is finished.
        if (activity is ActivityReportDetails &&
            activity.isExportExcel
        ) {
            ActivityReportRoot.excelArray.add(
                0,
                ExcelRow().apply {
                    cells.add(
                        ActivityRoot.currentActivity.getString(R.string.product_name)
                    )
                    cells.add(
                        ActivityRoot.currentActivity.getString(R.string.inventory)
                    )
                    cells.add(
                        ActivityRoot.currentActivity.getString(R.string.barcode)
                    )
                    cells.add(
                        ActivityRoot.currentActivity.getString(R.string.more_info)
                    )
                }
            )

            activity.finish()
        }
    }
//endregion
    //region REPORT : Cartbex

    /**
 * Finds the products with the highest input and output in the date range.
 */
    fun updateMaxima(activity: android.app.Activity) {
        // Every product id is checked against the date range already stored on ActivityReportRoot.
        for (productId in Product.instance.getProductIds()) {
            // The chart gives main-unit and sub-unit input and output within the range.
            val chart =
                Product.instance.getInventoryChart(
                    productId,
                    ActivityReportRoot.startDate,
                    ActivityReportRoot.endDate
                )

            val zarib =
                Product.instance.getZarib(productId)

            var inputAmount = chart.input
            var outputAmount = chart.output

            // Sub-unit movements are converted to main units. For example, input 4 plus subInput 6
            // with zarib 3 gives 6. A zarib of 0 or less ignores sub units.
            if (zarib > 0.0)
                inputAmount += (chart.subInput / zarib)

            if (zarib > 0.0)
                outputAmount += (chart.subOutput / zarib)

            // A strict > keeps the first product found on a tie. The comparison starts from
            // whatever maxima ActivityReportRoot already holds, because they are not reset here.
            if (inputAmount > ActivityReportRoot.mostInputAmount) {
                ActivityReportRoot.mostInputAmount = inputAmount
                ActivityReportRoot.mostInputProductId = productId
            }

            if (outputAmount > ActivityReportRoot.mostOutputAmount) {
                ActivityReportRoot.mostOutputAmount = outputAmount
                ActivityReportRoot.mostOutputProductId = productId
            }
        }
    }

    //endregion
    //region REPORT : Inventory

    /**
     * Counts products with and without inventory, or lists them in the details report.
     */
    fun reportInventory(activity: Activity) {
        // The product is skipped unless every product is checked or this one is in
        // selectedProducts.
        for (productId in Product.instance.getProductIds()) {
            if (!ActivityReportRoot.chkProducts.isChecked() &&
                !ActivityReportRoot.selectedProducts.contains("product$productId")
            ) continue

            val summary =
                InventoryRepository.getSummary(productId)

            var inventory = summary.total

            val zarib =
                Product.instance.getZarib(productId)

            // Sub-unit stock is converted to main units
            if (zarib > 0.0)
                // With zarib above 0, sub-unit stock is added in main units. For example, a total
                // of 2 and a subTotal of 6 with zarib 4 give 3.5.
                inventory = AppUtils.instance.sum(
                    summary.total,
                    summary.subTotal / zarib
                )

            // The overview screen counts products with positive stock and adds their stock to
            // allInventoryAmount. Zero and negative stock both count as without inventory.
            if (activity is ActivityReportRoot) {
                if (inventory > 0.0) {
                    ActivityReportRoot.productsWithInventoryCount++
                    ActivityReportRoot.allInventoryAmount =
                        AppUtils.instance.sum(ActivityReportRoot.allInventoryAmount, inventory)
                } else {
                    ActivityReportRoot.productsWithoutInventoryCount++
                }
            }

            if (activity is ActivityReportDetails) {
                // The inventory report lists only positive stock, and continue skips the
                // no-inventory check.
                if (activity.reportKey == ReportKeys.goodsByInventory) {
                    if (inventory > 0.0)
                        addProductRow(activity, productId)
                    continue
                }

                // The no-inventory report lists zero and negative stock alike.
                if (activity.reportKey == ReportKeys.goodsByNoInventory && inventory <= 0.0)
                    addProductRow(activity, productId)
            }
        }

        // Export mode builds the twelve-column header last so it lands at index 0, and then
        // finishes the activity.
        if (activity is ActivityReportDetails &&
            activity.isExportExcel
        ) {
            buildProductSheetRow(0)
            activity.finish()
        }
    }

    //endregion
    //region REPORT : Info

    /**
     * Counts products, or builds their report rows or Excel rows.
     */
    fun reportProductCount(activity: android.app.Activity) {
        // With a date range, only products whose insert time lies between fromMillis and toMillis
        // are counted. SQL BETWEEN includes both ends, and the values are joined into the SQL
        // text.
        val query =
            if (!ActivityReportRoot.isDateRangeSet) {
                "SELECT * FROM product where remove = 0"
            } else {
                "SELECT * FROM product where remove = 0 AND " +
                        Product.instance.insertTimeColumn +
                        " between " +
                        ActivityReportRoot.fromMillis +
                        " AND " +
                        ActivityReportRoot.toMillis
            }

        val cursor =
            G.database.rawQuery(query, null)

        while (cursor.moveToNext()) {
            // The overview screen only counts rows, and continue skips the row building below.
            if (activity is ActivityReportRoot) {
                ActivityReportRoot.productCountByType++
                continue
            }

            if (activity is ActivityReportDetails) {
                // When isShowAmounts is false, only products present in selectedProducts are
                // listed.
                if (!activity.isShowAmounts)
                    if (!ActivityReportRoot.selectedProducts.contains(
                            "product" +
                                    CursorHelper.getLongOrZero(
                                        cursor,
                                        "product_id"
                                    )
                        )
                    ) continue

                // Each product becomes either a spreadsheet row or a screen item, both built from
                // its id.
                if (activity.isExportExcel) {
                    buildProductSheetRow(
                        CursorHelper.getLongOrZero(cursor, "product_id")
                    )
                } else {
                    buildProductRow(
                        CursorHelper.getLongOrZero(cursor, "product_id")
                    )
                }
            }
        }

        cursor.close()

        // The header is added after the data so that index 0 places it first, and then the export
        // finishes the activity.
        if (activity is ActivityReportDetails &&
            activity.isExportExcel
        ) {
            buildProductSheetRow(0)
            activity.finish()
        }
    }

    /**
     * Builds Excel row for product inventory summary; an id of 0 adds the header row.
     */
    fun buildProductSheetRow(productId: Long) {
        // Id 0 inserts the twelve-column header at the front. The else branch adds cells in the
        // same order.
        if (productId == 0L) {
            ActivityReportRoot.excelArray.add(
                0,
                ExcelRow().apply {
                    cells.add(ActivityRoot.currentActivity.getString(R.string.product_name))
                    cells.add(ActivityRoot.currentActivity.getString(R.string.product_code))
                    cells.add(ActivityRoot.currentActivity.getString(R.string.product_group))
                    cells.add(ActivityRoot.currentActivity.getString(R.string.input_sum))
                    cells.add(ActivityRoot.currentActivity.getString(R.string.output_sum))
                    cells.add(ActivityRoot.currentActivity.getString(R.string.count_inventory))
                    cells.add(ActivityRoot.currentActivity.getString(R.string.count_unit))
                    cells.add(ActivityRoot.currentActivity.getString(R.string.buy_price) + " (" + G.currency + ")")
                    cells.add(ActivityRoot.currentActivity.getString(R.string.sell_price) + " (" + G.currency + ")")
                    cells.add(ActivityRoot.currentActivity.getString(R.string.sell_price_2) + " (" + G.currency + ")")
                    cells.add(ActivityRoot.currentActivity.getString(R.string.barcode))
                    cells.add(ActivityRoot.currentActivity.getString(R.string.more_info))
                }
            )
        } else {
            // The product record supplies names, units, prices and zarib, and the summary below
            // supplies the stock columns.
            val product =
                DbRecords.getProduct(productId)

            ActivityReportRoot.excelArray.add(
                ExcelRow().apply {

                    cells.add(product.name)
                    cells.add(product.productCode)
                    cells.add(
                        ProductCategoryStore.getFullPath(productId)
                    )

                    val summary =
                        InventoryRepository.getSummary(productId)

                    // exchangeText is reassigned under the same zarib test before each of the
                    // three stock cells, so with zarib 0 it stays empty for all three.
                    var exchangeText = ""

                    if (product.zarib > 0.0) {
                        exchangeText =
                            " ${ActivityRoot.currentActivity.getString(R.string.and)} " +
                                    "${MoneyFormat.format2(summary.subInput)} " +
                                    product.unitSub
                    }

                    // The input column reads, for example, "10 box and 4 piece" when zarib is
                    // above 0, and just "10 box" otherwise.
                    cells.add(
                        "${MoneyFormat.format2(summary.input)} ${product.unit}$exchangeText"
                    )

                    if (product.zarib > 0.0) {
                        exchangeText =
                            " ${ActivityRoot.currentActivity.getString(R.string.and)} " +
                                    "${MoneyFormat.format2(summary.subOutput)} " +
                                    product.unitSub
                    }

                    // The output column follows the same pattern, using the summary's output and
                    // subOutput.
                    cells.add(
                        "${MoneyFormat.format2(summary.output)} ${product.unit}$exchangeText"
                    )

                    if (product.zarib > 0.0) {
                        exchangeText =
                            " ${ActivityRoot.currentActivity.getString(R.string.and)} " +
                                    "${MoneyFormat.format2(summary.subTotal)} " +
                                    product.unitSub
                    }

                    // The inventory column uses the same pattern with total and subTotal.
                    cells.add(
                        "${MoneyFormat.format2(summary.total)} ${product.unit}$exchangeText"
                    )

                    // The unit column repeats the main unit. Prices are written raw, without
                    // MoneyFormat.
                    cells.add(product.unit)
                    cells.add("" + product.buyPrice)
                    cells.add("" + product.sellPrice)
                    cells.add("" + product.sellPrice2)
                    cells.add(product.barCode)
                    cells.add(product.info)
                }
            )
        }
    }

    //endregion
}
