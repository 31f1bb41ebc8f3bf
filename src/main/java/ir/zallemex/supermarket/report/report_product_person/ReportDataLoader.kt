/*
 * Builds the rows of a report screen from local database tables. It covers a fund account's
 * deposits and withdrawals, one person's or one user's dealings, a product's or SKU's stock
 * movements, a service's movements, and a store's movements. Each loader clears the activity's
 * allRows, reads cursor rows into ReportItem objects and applies the dateStart and dateEnd span
 * when both are positive. The fund, person and product loaders sort chronologically, put the
 * shared firstRow on top as an opening total and carry a running total down the list before
 * sortRows reorders it for display. Every loader then refills selectedRows and posts an adapter
 * refresh plus applyFilters(true) to the UI thread.
 */
package ir.zallemex.supermarket.report.report_product_person

import app.adin.supermarket.R

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.back_from_buy_sale.BackFromBuySell
import ir.zallemex.supermarket.cheque.Cheque
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository as BuySellTable
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.InOutTable
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.service.ServiceTable
import ir.zallemex.supermarket.product.product.sku.SkuManager

import java.util.Collections

import tools.AppUtils
import tools.CursorHelper as CursorJsonExtensions
import tools.UserSession

/**
 * Holds no state of its own. Every input and output passes through the ActivityReport given to
 * each method: ids and date bounds are read from it, and allRows, selectedRows and firstRow are
 * written on it.
 */
object ReportDataLoader {

        /**
         * Lists the deposits and withdrawals of the fund account fundAccountId with a running
         * balance. A deposit adds its price and a withdrawal subtracts it. Without both date
         * bounds every row is kept and the balance starts at 0. With them, an opening row of type
         * rowFundDebt carries the total of the rows left out.
         */
        fun loadDepositRows(reportActivity: ActivityReport) {
            val tools = AppUtils
            var balance = 0.0
            // allRows is reused on every load, so it is cleared first. Without this, rows from an
            // earlier report would stay in the list and enter the balance again.
            reportActivity.allRows.clear()
            val sql = ("SELECT * FROM deposit WHERE remove = 0"
                    + " AND fund_acc_id = " + reportActivity.fundAccountId)
            // Only rows with remove = 0 are read, so removed deposits are neither listed nor
            // counted.
            val cursor = G.database.rawQuery(sql, null)
            while (cursor.moveToNext()) {
                val item = ActivityReport.ReportItem()
                item.id = CursorJsonExtensions.getLongOrZero(cursor, "deposit_id")
                item.date = CursorJsonExtensions.getString(cursor, DepositTable.dateTimeColumn)
                item.price = CursorJsonExtensions.getDouble(cursor, "price")
                item.note = CursorJsonExtensions.getString(cursor, DepositTable.infoColumn)
                // relatedId serves as the sort key, and time is the value checked against
                // dateStart and dateEnd. Both come from the same date text.
                item.relatedId = tools.parseDateToLong(item.date)
                item.time = tools.parseDateTimeToLong(item.date)
                item.type = reportActivity.rowDeposit
                reportActivity.allRows.add(item)
            }
            cursor.close()
            val sql1 = ("SELECT * FROM withdrawal WHERE remove = 0"
                    + " AND fund_acc_id = " + reportActivity.fundAccountId)
            val cursor1 = G.database.rawQuery(sql1, null)
            while (cursor1.moveToNext()) {
                val item = ActivityReport.ReportItem()
                item.id = CursorJsonExtensions.getLongOrZero(cursor1, "withdrawal_id")
                item.date = CursorJsonExtensions.getString(cursor1, WithdrawalTable.dateTimeColumn)
                item.price = CursorJsonExtensions.getDouble(cursor1, "price")
                item.note = CursorJsonExtensions.getString(cursor1, WithdrawalTable.infoColumn)
                item.relatedId = tools.parseDateToLong(item.date)
                item.time = tools.parseDateTimeToLong(item.date)
                item.type = reportActivity.rowWithdrawal
                reportActivity.allRows.add(item)
            }
            cursor1.close()
            // Collections.sort is stable, so rows with an equal relatedId keep their read order,
            // and a day's deposits stay ahead of its withdrawals. The running balance below
            // depends on this chronological order.
            Collections.sort(reportActivity.allRows) { left, right -> left.relatedId.compareTo(right.relatedId) }
            // The span applies only when both bounds are positive. With just one bound set, the
            // full list is kept and no opening row is added.
            if (reportActivity.dateStart > 0 && reportActivity.dateEnd > 0) {
                val inRangeRows = ArrayList<ActivityReport.ReportItem>()
                for (item in reportActivity.allRows) {
                    // Both bounds are inclusive, so a row whose time equals dateStart or dateEnd
                    // is kept.
                    if (reportActivity.dateEnd >= item.time && reportActivity.dateStart <= item.time) {
                        inRangeRows.add(item)
                    } else {
                        // rows before the period are folded into the opening balance
                        if (item.type == reportActivity.rowDeposit) {
                            balance = tools.sumValues(balance, item.price)
                        } else if (item.type == reportActivity.rowWithdrawal) {
                            balance = tools.sumValues(balance, -item.price)
                        }
                    }
                }
                // firstRow is a single object owned by the activity and reused by each load. Its
                // id, relatedId and time are therefore reset to 0 here, so values from an earlier
                // report do not carry over.
                reportActivity.firstRow.id = 0L
                reportActivity.firstRow.relatedId = 0L
                reportActivity.firstRow.time = 0L
                reportActivity.firstRow.date = (reportActivity.getString(R.string.to) + " : "
                        + reportActivity.periodLabel)
                reportActivity.firstRow.balance = balance
                reportActivity.firstRow.type = reportActivity.rowFundDebt
                // Index 0 puts the opening row first, so the running loop meets it before any
                // dated row. The loop skips it by type, so its balance stays the opening amount.
                inRangeRows.add(0, reportActivity.firstRow)
                reportActivity.allRows.clear()
                reportActivity.allRows.addAll(inRangeRows)
            }
            // balance still holds the opening amount, so each row's balance continues from
            // it. For example, an opening of 100, then a deposit of 50 gives 150, then a
            // withdrawal of 30 gives 120.
            for (item in reportActivity.allRows) {
                if (item.type != reportActivity.rowFundDebt) {
                    // Any type other than rowDeposit counts as a withdrawal here. Apart from the
                    // opening row, only deposit and withdrawal rows are in the list.
                    val value = if (item.type == reportActivity.rowDeposit) {
                        item.price
                    } else {
                        -item.price
                    }
                    balance = tools.sumValues(balance, value)
                    item.balance = balance
                }
            }
            // Display sorting happens after the running values are fixed. Each row's balance
            // therefore reflects chronological order, whatever order sortRows produces.
            reportActivity.sortRows(reportActivity.allRows)
            // selectedRows receives the same item objects, not copies. A later change to an item
            // therefore shows through both lists.
            reportActivity.selectedRows.clear()
            reportActivity.selectedRows.addAll(reportActivity.allRows)
            // runOnUiThread runs the adapter refresh and filtering on the UI thread, whichever
            // thread calls this method.
            reportActivity.runOnUiThread {
                reportActivity.adapter.notifyDataSetChanged()
                reportActivity.applyFilters(true)
            }
        }

        /**
         * Lists invoices, payments, cheques and returns with one person, or those entered by one
         * user, together with a running debt. Each row adds sellAmount - buyAmount + payAmount - receiveAmount to
         * the debt. A sale of 500 followed by a receipt of 200 leaves a debt of 300.
         */
        fun loadPersonRows(reportActivity: ActivityReport) {
            val tools = AppUtils
            val app = G
            // The preference merge_pay_cheque_to_own_doc is true when unset. It decides whether
            // payments and cheques linked to an invoice are folded into that invoice's row instead
            // of getting rows of their own.
            val mergeChequeToOwnInvoice = app.prefs
                .getBoolean("merge_pay_cheque_to_own_doc", true)
            reportActivity.allRows.clear()
            // The title is set on the UI thread while loading continues here. Any non-empty
            // username takes precedence over personId for the title.
            reportActivity.runOnUiThread {
                if (reportActivity.username.length > 0) {
                    reportActivity.setTitleLater(
                        (
                                reportActivity.getString(R.string.marketer_transactions) + " '"
                                        + reportActivity.intent.getStringExtra("name") + "'"
                                )
                    )
                } else if (reportActivity.personId > 0) {
                    reportActivity.setTitleLater(
                        (
                                reportActivity.getString(R.string.transaction_report) + " '"
                                        + Person.getPersonName(reportActivity.personId) + "'"
                                )
                    )
                }
            }
            // A username longer than one character selects the user filter, and userArgs binds it
            // to the ? placeholder. In the personId branch the id is joined into the SQL text and
            // no arguments are passed. All four queries below use the same three branches.
            val userArgs = if (reportActivity.username.length > 1) arrayOf(reportActivity.username) else null
            val buySellSql: String
            if (reportActivity.username.length > 1) {
                buySellSql = ("SELECT * FROM buy_sell WHERE remove = 0 AND "
                        + BuySellTable.insertByUserColumn + " = ?")
            } else if (reportActivity.personId > 0) {
                buySellSql = ("SELECT * FROM buy_sell WHERE remove = 0"
                        + " AND ( buyer_id = " + reportActivity.personId
                        + " OR seller_id = " + reportActivity.personId + " )")
            } else {
                buySellSql = ""
            }
            // cursor is reassigned for each of the four queries, and each one is closed before the
            // next is opened.
            var cursor = app.database.rawQuery(buySellSql, userArgs)
            while (cursor.moveToNext()) {
                val item = ActivityReport.ReportItem()
                val buyerId = CursorJsonExtensions.getLongOrZero(cursor, "buyer_id")
                val sellerId = CursorJsonExtensions.getLongOrZero(cursor, "seller_id")
                // On a buy, the price goes to buyAmount, which lowers the debt. On a sale, it goes to
                // sellAmount, which raises it.
                if (buyerId == UserSession.currentUserId) {
                    item.buyAmount = CursorJsonExtensions.getDouble(cursor, "amount")
                    item.type = reportActivity.rowBuy
                } else if (sellerId == UserSession.currentUserId) {
                    item.sellAmount = CursorJsonExtensions.getDouble(cursor, "amount")
                    item.type = reportActivity.rowSell
                }
                // A row where neither buyer_id nor seller_id is the current user is still added,
                // with no amount or type set by this code.
                item.id = CursorJsonExtensions.getLongOrZero(cursor, "buy_sell_id")
                item.date = CursorJsonExtensions.getString(cursor, BuySellTable.dateTimeColumn)
                item.note = CursorJsonExtensions.getString(cursor, BuySellTable.infoColumn)
                item.relatedId = tools.parseDateToLong(item.date)
                item.time = tools.parseDateTimeToLong(item.date)
                reportActivity.allRows.add(item)
            }
            cursor.close()
            val payReciveSql: String
            if (reportActivity.username.length > 1) {
                payReciveSql = ("SELECT * FROM pay_recive WHERE remove = 0"
                        + " AND " + PayReciveTable.insertByUserColumn
                        + " = ?")
            } else if (reportActivity.personId > 0) {
                payReciveSql = ("SELECT * FROM pay_recive WHERE remove = 0"
                        + " AND ( payer_id = " + reportActivity.personId
                        + " OR receiver_id = " + reportActivity.personId + " )")
            } else {
                payReciveSql = ""
            }
            cursor = app.database.rawQuery(payReciveSql, userArgs)
            while (cursor.moveToNext()) {
                // Rows with a pay_recive_id of 0 are skipped.
                if (CursorJsonExtensions.getLongOrZero(cursor, "pay_recive_id") != 0L) {
                    val buySellId = CursorJsonExtensions.getLongOrZero(cursor, "buy_sell_id")
                    var addNew = true
                    // payments tied to an invoice are merged into the invoice row
                    if (mergeChequeToOwnInvoice && buySellId > 0) {
                        // The scan covers every row in allRows, and every row whose id equals
                        // buy_sell_id is updated. Only rowBuy and rowSell rows receive the amount.
                        // Example: a buy invoice of 500 with a linked payment of 500 gets
                        // payAmount 500 and personDebt 0 - 500 + 500 - 0 = 0.
                        for (item in reportActivity.allRows) {
                            if (item.id == buySellId) {
                                addNew = false
                                // A payment on a buy invoice counts as money paid out
                                // (payAmount). A payment on a sale counts as money received
                                // (receiveAmount). personDebt is then recomputed from all four fields.
                                if (item.type == reportActivity.rowBuy) {
                                    item.payAmount = tools.sumValues(
                                        item.payAmount, CursorJsonExtensions.getDouble(cursor, "amount")
                                    )
                                }
                                if (item.type == reportActivity.rowSell) {
                                    item.receiveAmount = tools.sumValues(
                                        item.receiveAmount, CursorJsonExtensions.getDouble(cursor, "amount")
                                    )
                                }
                                item.personDebt = tools.sumValues(
                                    item.sellAmount, -item.buyAmount,
                                    item.payAmount, -item.receiveAmount
                                )
                            }
                        }
                    }
                    // This branch is reached when merging is off, when buy_sell_id is 0, or when
                    // no row matched.
                    if (addNew) {
                        val item = ActivityReport.ReportItem()
                        val payerId = CursorJsonExtensions.getLongOrZero(cursor, "payer_id")
                        val receiverId = CursorJsonExtensions.getLongOrZero(cursor, "receiver_id")
                        // The direction is taken from the current user's side: paying raises the
                        // debt through payAmount, and receiving lowers it through receiveAmount.
                        if (payerId == UserSession.currentUserId) {
                            item.payAmount = CursorJsonExtensions.getDouble(cursor, "amount")
                            item.type = reportActivity.rowPay
                        } else if (receiverId == UserSession.currentUserId) {
                            item.receiveAmount = CursorJsonExtensions.getDouble(cursor, "amount")
                            item.type = reportActivity.rowReceive
                        }
                        item.id = CursorJsonExtensions.getLongOrZero(cursor, "pay_recive_id")
                        item.date = CursorJsonExtensions.getString(cursor, PayReciveTable.dateTimeColumn)
                        item.note = CursorJsonExtensions.getString(cursor, PayReciveTable.infoColumn)
                        item.relatedId = tools.parseDateToLong(item.date)
                        item.time = tools.parseDateTimeToLong(item.date)
                        reportActivity.allRows.add(item)
                    }
                }
            }
            cursor.close()
            val chequeSql: String
            if (reportActivity.username.length > 1) {
                chequeSql = ("SELECT * FROM cheque WHERE remove = 0 AND "
                        + Cheque.insertByUserColumn + " = ?")
            } else if (reportActivity.personId > 0) {
                chequeSql = ("SELECT * FROM cheque WHERE remove = 0"
                        + " AND (payer_id = " + reportActivity.personId
                        + " OR receiver_id = " + reportActivity.personId
                        + " OR transfer_to_id = " + reportActivity.personId + ")")
            } else {
                chequeSql = ""
            }
            cursor = app.database.rawQuery(chequeSql, userArgs)
            while (cursor.moveToNext()) {
                // Cheques whose is_passed equals 3 are left out entirely; they are neither merged
                // nor listed.
                if (CursorJsonExtensions.getLongOrZero(cursor, "cheque_id") != 0L
                    && CursorJsonExtensions.getIntOrZero(cursor, "is_passed") != 3) {
                    val transferToId = CursorJsonExtensions.getLongOrZero(cursor, "transfer_to_id")
                    val chequeAmount = CursorJsonExtensions.getDouble(cursor, "amount")
                    val buySellId = CursorJsonExtensions.getLongOrZero(cursor, "buy_sell_id")
                    var addNew = true
                    // a cheque gets its own row only when no matching invoice row was found
                    if (mergeChequeToOwnInvoice && buySellId > 0) {
                        for (item in reportActivity.allRows) {
                            if (item.id == buySellId) {
                                if (item.type == reportActivity.rowBuy) {
                                    item.payAmount = tools.sumValues(item.payAmount, chequeAmount)
                                }
                                if (item.type == reportActivity.rowSell) {
                                    item.receiveAmount = tools.sumValues(item.receiveAmount, chequeAmount)
                                }
                                item.personDebt = tools.sumValues(
                                    item.sellAmount, -item.buyAmount,
                                    item.payAmount, -item.receiveAmount
                                )
                                // addNew is cleared only on a match. An unmatched cheque still
                                // gets its own row below, as an unmatched payment does.
                                addNew = false
                            }
                        }
                    }
                    if (addNew) {
                        val item = ActivityReport.ReportItem()
                        val payerId = CursorJsonExtensions.getLongOrZero(cursor, "payer_id")
                        val receiverId = CursorJsonExtensions.getLongOrZero(cursor, "receiver_id")
                        // An unmerged cheque uses cheque_id as its row id, in the same way an
                        // unmerged payment uses pay_recive_id.
                        item.id = CursorJsonExtensions.getLongOrZero(cursor, "cheque_id")
                        item.date = CursorJsonExtensions.getString(cursor, Cheque.dateTimeColumn)
                        // A due date goes into the note only when one is present. No info column
                        // is read for cheques, so this is the only note text a cheque row gets
                        // from its own columns.
                        if (CursorJsonExtensions.getString(cursor, "due_date").length > 0) {
                            item.note = (reportActivity.getString(R.string.due_date) + " : "
                                    + CursorJsonExtensions.getString(cursor, "due_date"))
                        }
                        item.relatedId = tools.parseDateToLong(item.date)
                        item.time = tools.parseDateTimeToLong(item.date)
                        // A cheque transferred to the reported person counts as paid whoever its
                        // payer is, because this test runs before the payer and receiver tests.
                        // The transferToId > 0 check stops a 0 column value from matching a
                        // personId of 0 in the user branch.
                        if (transferToId > 0 && transferToId == reportActivity.personId.toLong()) {
                            item.payAmount = CursorJsonExtensions.getDouble(cursor, "amount")
                            item.type = reportActivity.rowPayedCheque
                            item.note += " (" + reportActivity.getString(R.string.transfer_cheque) + ")"
                        } else if (payerId == UserSession.currentUserId) {
                            item.payAmount = CursorJsonExtensions.getDouble(cursor, "amount")
                            item.type = reportActivity.rowPayedCheque
                        } else if (receiverId == UserSession.currentUserId) {
                            item.receiveAmount = CursorJsonExtensions.getDouble(cursor, "amount")
                            item.type = reportActivity.rowReceivedCheque
                        }
                        reportActivity.allRows.add(item)
                    }
                }
            }
            cursor.close()
            val backSql: String
            if (reportActivity.username.length > 1) {
                backSql = ("SELECT * FROM back_buy_sell WHERE remove = 0"
                        + " AND " + BackFromBuySell.insertByUserColumn
                        + " = ?")
            } else if (reportActivity.personId > 0) {
                backSql = ("SELECT * FROM back_buy_sell WHERE remove = 0"
                        + " AND ( buyer_id = " + reportActivity.personId
                        + " OR seller_id = " + reportActivity.personId + " )")
            } else {
                backSql = ""
            }
            // Return rows are never merged; each one becomes a row of its own.
            cursor = app.database.rawQuery(backSql, userArgs)
            while (cursor.moveToNext()) {
                val item = ActivityReport.ReportItem()
                val buyerId = CursorJsonExtensions.getLongOrZero(cursor, "buyer_id")
                val sellerId = CursorJsonExtensions.getLongOrZero(cursor, "seller_id")
                // Returns mirror invoices. A return from a buy uses sellAmount, which raises the debt,
                // and a return from a sale uses buyAmount, which lowers it.
                if (buyerId == UserSession.currentUserId) {
                    item.sellAmount = CursorJsonExtensions.getDouble(cursor, "amount")
                    item.type = reportActivity.rowBackFromBuy
                } else if (sellerId == UserSession.currentUserId) {
                    item.buyAmount = CursorJsonExtensions.getDouble(cursor, "amount")
                    item.type = reportActivity.rowBackFromSell
                }
                item.id = CursorJsonExtensions.getLongOrZero(cursor, "back_buy_sell_id")
                item.date = CursorJsonExtensions.getString(cursor, BackFromBuySell.dateTimeColumn)
                item.note = CursorJsonExtensions.getString(cursor, BackFromBuySell.infoColumn)
                item.relatedId = tools.parseDateToLong(item.date)
                item.time = tools.parseDateTimeToLong(item.date)
                reportActivity.allRows.add(item)
            }
            cursor.close()
            // Sorting happens before debt is summed, so allDebt follows date order. Within one
            // date, the stable sort keeps the read order: invoices, then payments, cheques and
            // returns.
            Collections.sort(reportActivity.allRows) { left, right -> left.relatedId.compareTo(right.relatedId) }
            var debt = 0.0
            // Out-of-range rows are summed into debt with the same four-field formula as the
            // running loop, and firstRow carries that total in allDebt.
            if (reportActivity.dateStart > 0 && reportActivity.dateEnd > 0) {
                val inRangeRows = ArrayList<ActivityReport.ReportItem>()
                for (item in reportActivity.allRows) {
                    if (reportActivity.dateEnd >= item.time && reportActivity.dateStart <= item.time) {
                        inRangeRows.add(item)
                    } else {
                        debt = tools.sumValues(
                            debt, item.sellAmount, -item.buyAmount,
                            item.payAmount, -item.receiveAmount
                        )
                    }
                }
                reportActivity.firstRow.id = 0L
                reportActivity.firstRow.relatedId = 0L
                reportActivity.firstRow.time = 0L
                reportActivity.firstRow.date = (reportActivity.getString(R.string.to) + " : "
                        + reportActivity.periodLabel)
                reportActivity.firstRow.type = reportActivity.rowDebtUntilDate
                reportActivity.firstRow.allDebt = debt
                inRangeRows.add(0, reportActivity.firstRow)
                reportActivity.allRows.clear()
                reportActivity.allRows.addAll(inRangeRows)
            }
            // allDebt is built from the four amount fields, not from personDebt, so merged
            // payments and cheques count through the amounts added to their invoice rows. Example:
            // a sale of 500 with a merged receipt of 200 is one row that adds 500 - 200 = 300.
            for (item in reportActivity.allRows) {
                if (item.type != reportActivity.rowDebtUntilDate) {
                    debt = tools.sumValues(debt, item.sellAmount, -item.buyAmount, item.payAmount, -item.receiveAmount)
                    item.allDebt = debt
                }
            }
            reportActivity.sortRows(reportActivity.allRows)
            reportActivity.selectedRows.clear()
            reportActivity.selectedRows.addAll(reportActivity.allRows)
            reportActivity.runOnUiThread {
                reportActivity.adapter.notifyDataSetChanged()
                reportActivity.applyFilters(true)
            }
        }


    /**
     * Lists stock movements of one product or SKU. It keeps two running quantities: stock in
     * the main unit and stockSecondary in the sub unit.
     */
    fun loadProductRows(reportActivity: ActivityReport) {
        val tools = AppUtils
        reportActivity.allRows.clear()
        // unit and subUnit are looked up once and copied into every row and into the opening row.
        var unit = Product.getUnitName(reportActivity.productId)
        val subUnit = Product.getUnitSubName(reportActivity.productId)
        val inOutSql: String
        // skuId takes precedence over productId. When skuId is set, unit is taken from the product
        // the SKU belongs to.
        if (reportActivity.skuId > 0) {
            inOutSql = ("SELECT * FROM in_out WHERE remove = 0"
                    + " AND sku_id = '" + reportActivity.skuId + "'")
            val productIdFromSku = SkuManager.getProductId(reportActivity.skuId)
            unit = Product.getUnitName(productIdFromSku)
        } else if (reportActivity.productId > 0) {
            inOutSql = ("SELECT * FROM in_out WHERE remove = 0"
                    + " AND product_id = '" + reportActivity.productId + "'")
        } else {
            inOutSql = ""
        }
        val cursor = G.database.rawQuery(inOutSql, null)
        // currentPayAmount holds the main-unit stock and currentBalance holds the sub-unit stock.
        // Both first build the opening row and then continue as running totals.
        var currentBalance = 0.0
        var currentPayAmount = 0.0
        while (cursor.moveToNext()) {
            val item = ActivityReport.ReportItem()
            item.id = CursorJsonExtensions.getLongOrZero(cursor, "in_out_id")
            item.date = CursorJsonExtensions.getString(cursor, InOutTable.dateTimeColumn)
            item.price = CursorJsonExtensions.getDouble(cursor, "price")
            item.discount = CursorJsonExtensions.getDouble(cursor, "off")
            item.note = CursorJsonExtensions.getString(cursor, InOutTable.infoColumn)
            item.relatedId = tools.parseDateToLong(item.date)
            item.time = tools.parseDateTimeToLong(item.date)
            item.unit = unit
            item.unitSecondary = subUnit
            item.showSecondaryUnit = CursorJsonExtensions.getIntOrZero(cursor, "is_sub") == 1
            var input = 0.0
            var output = 0.0
            var inputSub = 0.0
            var outputSub = 0.0
            // is_sub decides which unit a movement counts in. Main-unit quantities go to quantity
            // and sub-unit quantities to quantitySecondary, so each row feeds exactly one of the two
            // totals.
            if (item.showSecondaryUnit) {
                inputSub = CursorJsonExtensions.getDouble(cursor, "input")
                outputSub = CursorJsonExtensions.getDouble(cursor, "output")
            } else {
                input = CursorJsonExtensions.getDouble(cursor, "input")
                output = CursorJsonExtensions.getDouble(cursor, "output")
            }
            when {
                // input is tested first, so a row with both input and output positive counts as
                // input. Example: is_sub 0, input 0 and output 4 give rowOutput with quantity 4
                // and quantitySecondary 0.
                input > 0 || inputSub > 0 -> {
                    item.type = reportActivity.rowInput
                    item.quantity = input
                    item.quantitySecondary = inputSub
                }
                output > 0 || outputSub > 0 -> {
                    item.type = reportActivity.rowOutput
                    item.quantity = output
                    item.quantitySecondary = outputSub
                }
            }
            // A positive back_buy_sell_id marks a movement that comes from a return. It only adds
            // extraInfo text and leaves the quantities unchanged.
            val backBuySellId = CursorJsonExtensions.getLongOrZero(cursor, "back_buy_sell_id")
            if (backBuySellId > 0) {
                item.extraInfo = reportActivity.getString(R.string.back_product)
            }
            // Only rows whose type is not 0 are listed. The when above sets a type only when an
            // input or an output is positive.
            if (item.type != 0) {
                reportActivity.allRows.add(item)
            }
        }
        cursor.close()
        Collections.sort(reportActivity.allRows) { first, second ->
            first.relatedId.compareTo(second.relatedId)
        }
        if (reportActivity.dateStart > 0 && reportActivity.dateEnd > 0) {
            val inRangeRows = ArrayList<ActivityReport.ReportItem>()
            for (item in reportActivity.allRows) {
                if (reportActivity.dateEnd >= item.time && reportActivity.dateStart <= item.time) {
                    inRangeRows.add(item)
                } else {
                    // Each out-of-range row moves both opening totals: an input adds and an output
                    // subtracts, each in its own unit.
                    if (item.type == reportActivity.rowInput) {
                        currentPayAmount = tools.sumValues(currentPayAmount, item.quantity)
                        currentBalance = tools.sumValues(currentBalance, item.quantitySecondary)
                    } else if (item.type == reportActivity.rowOutput) {
                        currentPayAmount = tools.sumValues(currentPayAmount, -item.quantity)
                        currentBalance = tools.sumValues(currentBalance, -item.quantitySecondary)
                    }
                }
            }
            reportActivity.firstRow.id = 0L
            reportActivity.firstRow.relatedId = 0L
            reportActivity.firstRow.time = 0L
            reportActivity.firstRow.date = reportActivity.edtFrom.getString()
            // rowInventory marks the opening row, so the running loop below leaves its stock
            // values as set here.
            reportActivity.firstRow.type = reportActivity.rowInventory
            reportActivity.firstRow.stock = currentPayAmount
            reportActivity.firstRow.stockSecondary = currentBalance
            reportActivity.firstRow.date = (reportActivity.getString(R.string.to) + " : "
                    + reportActivity.periodLabel)
            reportActivity.firstRow.unit = unit
            reportActivity.firstRow.unitSecondary = subUnit
            inRangeRows.add(0, reportActivity.firstRow)
            reportActivity.allRows.clear()
            reportActivity.allRows.addAll(inRangeRows)
        }
        // Each unit total runs on from the opening row. For example, an opening stock of 10 main
        // units, then an input of 5 and an output of 3, gives stock values of 15 and 12.
        for (item in reportActivity.allRows) {
            if (item.type != reportActivity.rowInventory) {
                // Every type other than rowInput subtracts. After filtering, the list holds only
                // rowInput rows, rowOutput rows and the opening row.
                val balanceDelta = if (item.type == reportActivity.rowInput) {
                    item.quantity
                } else {
                    -item.quantity
                }
                val balanceValue = if (item.type == reportActivity.rowInput) {
                    item.quantitySecondary
                } else {
                    -item.quantitySecondary
                }
                currentPayAmount = tools.sumValues(currentPayAmount, balanceDelta)
                currentBalance = tools.sumValues(currentBalance, balanceValue)
                item.stock = currentPayAmount
                item.stockSecondary = currentBalance
            }
        }
        reportActivity.sortRows(reportActivity.allRows)
        reportActivity.selectedRows.clear()
        reportActivity.selectedRows.addAll(reportActivity.allRows)
        reportActivity.runOnUiThread {
            reportActivity.adapter.notifyDataSetChanged()
            reportActivity.applyFilters(true)
        }
    }

        /**
         * Lists the movements of the service serviceId, each with its price, discount and fixed
         * price. It keeps no running quantity and adds no opening row. The span is applied while
         * reading, so out-of-range rows are never built. Rows are not sorted by relatedId here, so
         * until sortRows runs they stay in cursor order.
         */
        fun loadServiceRows(reportActivity: ActivityReport) {
            val tools = AppUtils
            val hasDateFilter = reportActivity.dateStart > 0 && reportActivity.dateEnd > 0
            reportActivity.allRows.clear()
            val unit = ServiceTable.getServiceUnit(reportActivity.serviceId)
            val inOutSql = ("SELECT * FROM in_out WHERE remove = 0"
                    + " AND service_id = " + reportActivity.serviceId)
            val cursor = G.database.rawQuery(inOutSql, null)
            while (cursor.moveToNext()) {
                val rowTime = tools.parseDateTimeToLong(
                    CursorJsonExtensions.getString(cursor, InOutTable.dateTimeColumn)
                )
                // Without a date filter dateInRange is false, but the test below passes through
                // its !hasDateFilter side, so every row is kept.
                val dateInRange = (hasDateFilter && reportActivity.dateEnd >= rowTime
                        && reportActivity.dateStart <= rowTime)
                if ((hasDateFilter && dateInRange) || !hasDateFilter) {
                    val item = ActivityReport.ReportItem()
                    item.id = CursorJsonExtensions.getLongOrZero(cursor, "in_out_id")
                    item.date = CursorJsonExtensions.getString(cursor, InOutTable.dateTimeColumn)
                    item.price = CursorJsonExtensions.getDouble(cursor, "price")
                    item.discount = CursorJsonExtensions.getDouble(cursor, "off")
                    item.fixPrice = CursorJsonExtensions.getDouble(cursor, "service_fix_price")
                    item.note = CursorJsonExtensions.getString(cursor, InOutTable.infoColumn)
                    item.relatedId = tools.parseDateToLong(item.date)
                    item.time = tools.parseDateTimeToLong(item.date)
                    // A row whose input is not positive is taken as output even when its output is
                    // also 0, so every row read here is listed.
                    if (CursorJsonExtensions.getDouble(cursor, "input") > 0) {
                        item.type = reportActivity.rowInput
                        item.quantity = CursorJsonExtensions.getDouble(cursor, "input")
                    } else {
                        item.type = reportActivity.rowOutput
                        item.quantity = CursorJsonExtensions.getDouble(cursor, "output")
                    }
                    item.unit = unit
                    reportActivity.allRows.add(item)
                }
            }
            cursor.close()
            // When nothing matched, the list is emptied and the adapter is refreshed.
            if (reportActivity.allRows.size == 0) {
                reportActivity.selectedRows.clear()
                reportActivity.runOnUiThread {
                    reportActivity.adapter.notifyDataSetChanged()
                    reportActivity.applyFilters(true)
                }
                return
            }
            reportActivity.sortRows(reportActivity.allRows)
            reportActivity.selectedRows.clear()
            reportActivity.selectedRows.addAll(reportActivity.allRows)
            reportActivity.runOnUiThread {
                reportActivity.adapter.notifyDataSetChanged()
                reportActivity.applyFilters(true)
            }
        }

    /**
     * Lists every movement in the store storeId across all products. Each row is titled with its
     * product name, plus the SKU name when the movement has one. Rows outside the date span are
     * dropped, with no opening row and no running totals.
     */
    fun loadStoreRows(reportActivity: ActivityReport) {
        val tools = AppUtils
        reportActivity.allRows.clear()
        val inOutSql = ("SELECT * FROM in_out WHERE remove = 0"
                + " AND store_id = '" + reportActivity.storeId + "'")
        val cursor = G.database.rawQuery(inOutSql, null)
        while (cursor.moveToNext()) {
            val item = ActivityReport.ReportItem()
            val productId = CursorJsonExtensions.getLongOrZero(cursor, "product_id")
            val skuId = CursorJsonExtensions.getLongOrZero(cursor, "sku_id")
            item.id = CursorJsonExtensions.getLongOrZero(cursor, "in_out_id")
            item.date = CursorJsonExtensions.getString(cursor, InOutTable.dateTimeColumn)
            item.price = CursorJsonExtensions.getDouble(cursor, "price")
            item.note = CursorJsonExtensions.getString(cursor, InOutTable.infoColumn)
            // The larger of input and output becomes the quantity, and the type set below gives
            // the direction. Example: input 0 and output 7 give quantity 7 and rowOutput.
            item.quantity = Math.max(
                CursorJsonExtensions.getDouble(cursor, "input"),
                CursorJsonExtensions.getDouble(cursor, "output")
            )
            item.relatedId = tools.parseDateToLong(item.date)
            item.time = tools.parseDateTimeToLong(item.date)
            item.title = Product.getName(productId)
            if (skuId > 0) {
                item.title += " " + SkuManager.getName(skuId)
            }
            // Each row's unit comes from its own product: the sub unit when is_sub is 1, and the
            // main unit otherwise.
            if (CursorJsonExtensions.getIntOrZero(cursor, "is_sub") == 1) {
                item.unit = Product.getUnitSubName(productId)
            } else {
                item.unit = Product.getUnitName(productId)
            }
            if (CursorJsonExtensions.getDouble(cursor, "input") > 0) {
                item.type = reportActivity.rowInput
            } else if (CursorJsonExtensions.getDouble(cursor, "output") > 0) {
                item.type = reportActivity.rowOutput
            }
            // A row whose input and output are both not positive gets no type from the branches
            // above, and only rows with a type other than 0 are listed.
            if (item.type != 0) {
                reportActivity.allRows.add(item)
            }
        }
        cursor.close()
        // The date sort comes before the span filter, which keeps that order. sortRows may then
        // reorder the rows for display.
        Collections.sort(reportActivity.allRows) { first, second ->
            first.relatedId.compareTo(second.relatedId)
        }
        if (reportActivity.dateStart > 0 && reportActivity.dateEnd > 0) {
            val inRangeRows = ArrayList<ActivityReport.ReportItem>()
            for (item in reportActivity.allRows) {
                if (reportActivity.dateEnd >= item.time && reportActivity.dateStart <= item.time) {
                    inRangeRows.add(item)
                }
            }
            reportActivity.allRows.clear()
            reportActivity.allRows.addAll(inRangeRows)
        }
        reportActivity.sortRows(reportActivity.allRows)
        reportActivity.selectedRows.clear()
        reportActivity.selectedRows.addAll(reportActivity.allRows)
        reportActivity.runOnUiThread {
            reportActivity.adapter.notifyDataSetChanged()
            reportActivity.applyFilters(true)
        }
    }
}
