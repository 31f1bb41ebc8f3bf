/*
 * Builds the figures and list rows for the report screens from the buy_sell, pay_recive and person
 * tables. Each load method walks a cursor and filters rows by the person selection in
 * ActivityReportRoot.state and by a date range. It then branches on the activity it was given. For
 * ActivityReportRoot it only adds to totals, counters or maximums in that shared state. For
 * ActivityReportDetails it appends ReportItem entries to ActivityReportDetails.items, or in export
 * mode appends ExcelRow objects to state.excelArray, then inserts a header at index 0 and finishes
 * the activity. Nothing here clears the shared totals, counters or lists, so repeated calls keep
 * adding to what is already stored.
 */
package app.report.builder

import android.app.Activity
import android.database.Cursor

import app.adin.supermarket.R

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.cheque.Cheque
import ir.zallemex.supermarket.person.buy_sell.ActivityViewBuySell
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository
import ir.zallemex.supermarket.person.pay_recive.ActivityViewPayResive
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.ActivityViewPerson
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails.ReportItem
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import ir.zallemex.supermarket.report.report_all.ReportTableNames as ReportKeys

import kotlin.math.max

import tools.AppUtils
import tools.CursorHelper
import tools.DB.DbRecords
import tools.Constants
import tools.MoneyFormat
import tools.activity.ActivityRoot
import tools.excel.xls.ExcelRow

/**
 * Holds no state of its own; every result is written into ActivityReportRoot.state or
 * ActivityReportDetails.items.
 */
object ReportRows {

    /**
     * Used both for the summary screen's buy and sell totals and for the buy or sell detail list
     * or export, depending on the activity type passed in.
     */
    fun loadBuySellReport(activity: Activity) {
        // Only rows with remove = 0 are read; the cursor is closed after the loop.
        val cursor = G.getDatabaseInstance().rawQuery("SELECT * FROM buy_sell WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            val row = CursorHelper
            val buyerId = row.getLongOrZero(cursor, "buyer_id")
            val sellerId = row.getLongOrZero(cursor, "seller_id")
            // The larger of the two ids is the one checked against the person selection and
            // Person.isValid; for example, buyer 1 and seller 7 gives 7.
            val maxId = max(buyerId, sellerId)

            // While the all-persons checkbox is unchecked, a row passes only if maxId is in
            // selectedPersons; while it is checked, every row passes this test.
            if (!ActivityReportRoot.state.chkPersons.isChecked && !ActivityReportRoot.state.selectedPersons.contains(maxId)) {
                continue
            }
            if (!Person.isValid(maxId)) {
                continue
            }

            // This parsed value is compared against both the summary range and the details range
            // below.
            val dateMillis = AppUtils.parseDateTimeToLong(row.getString(cursor, BuySellRepository.dateTimeColumn))
            val amount = row.getDouble(cursor, "amount")

            if (activity is ActivityReportRoot) {
                // The range is inclusive at both ends: with startDate 100 and endDate 200, a row
                // at 200 is counted and one at 201 is not. With no range set, every row that
                // passed the filters is counted.
                if (ActivityReportRoot.state.isDateRangeSet &&
                    ActivityReportRoot.state.endDate >= dateMillis && ActivityReportRoot.state.startDate <= dateMillis) {
                    addAmountToTotals(buyerId, amount)
                } else if (!ActivityReportRoot.state.isDateRangeSet) {
                    addAmountToTotals(buyerId, amount)
                }
            } else if (activity is ActivityReportDetails) {
                val details = activity
                // The buy list takes only rows where the owner is the buyer, and the sell list
                // only rows where the owner is the seller; any other reportKey adds nothing.
                if (details.reportKey == ReportKeys.buy) {
                    if (buyerId == Constants.ownerId) {
                        addBuySellRowIfInRange(details, dateMillis, cursor)
                    }
                } else if (details.reportKey == ReportKeys.sell) {
                    if (sellerId == Constants.ownerId) {
                        addBuySellRowIfInRange(details, dateMillis, cursor)
                    }
                }
            }
        }
        cursor.close()

        if (activity is ActivityReportDetails) {
            // Sorting runs in both modes. In export mode nothing was added to items, so only the
            // excelArray result matters.
            ActivityReportDetails.items.sortWith { c, c1 -> compareRowDates(c, c1) }
            val details = activity
            if (details.isExportExcel) {
                // The header goes in last because it is inserted at index 0, which places it ahead
                // of the data rows already appended.
                addBuySellExcelRow(0L)
                details.finish()
            }
        }
    }

    /**
     * Rows where the owner is the buyer go to sumBuy; any other buyer goes to sumSell, including
     * rows where neither party is the owner.
     */
    private fun addAmountToTotals(buyerId: Long, amount: Double) {
        if (buyerId == Constants.ownerId) {
            ActivityReportRoot.state.sumBuy = AppUtils.addAmount(ActivityReportRoot.state.sumBuy, amount)
        } else {
            ActivityReportRoot.state.sumSell = AppUtils.addAmount(ActivityReportRoot.state.sumSell, amount)
        }
    }

    /**
     * A row inside the details range is taken even when isHasDateRange is false. A row outside it
     * is taken only when no range is set.
     */
    private fun addBuySellRowIfInRange(details: ActivityReportDetails, dateMillis: Long, cursor: Cursor) {
        if (details.startDate <= dateMillis && details.endDate >= dateMillis) {
            if (details.isExportExcel) {
                addBuySellExcelRow(CursorHelper.getLongOrZero(cursor, "buy_sell_id"))
            } else {
                addBuySellRow(cursor)
            }
        } else if (!details.isHasDateRange) {
            if (details.isExportExcel) {
                addBuySellExcelRow(CursorHelper.getLongOrZero(cursor, "buy_sell_id"))
            } else {
                addBuySellRow(cursor)
            }
        }
    }

    // Newest rows first
    private fun compareRowDates(c: ReportItem, c1: ReportItem): Int {
        // The arguments are reversed so larger dates come first: with c at 200 and c1 at 100,
        // compare(100, 200) is negative, so c sorts before c1.
        return java.lang.Long.compare(c1.startDate, c.startDate)
    }

    /**
     * Turns the current cursor row into a ReportItem and appends it to
     * ActivityReportDetails.items.
     */
    fun addBuySellRow(cursor: Cursor) {
        val row = CursorHelper
        val buyerId = row.getLongOrZero(cursor, "buyer_id")
        val sellerId = row.getLongOrZero(cursor, "seller_id")

        // The title names the other party: the seller when the owner bought, otherwise the buyer.
        val title: String = if (buyerId == Constants.ownerId) {
            ActivityRoot.currentActivity.getString(R.string.seller) + " : " + AppUtils.wrapBold(Person.name(sellerId))
        } else {
            ActivityRoot.currentActivity.getString(R.string.buyer) + " : " + AppUtils.wrapBold(Person.name(buyerId))
        }

        val rowItem = ReportItem()
        rowItem.itemId = row.getLongOrZero(cursor, "buy_sell_id")
        rowItem.title = title
        // The buy_amount label is used for sell rows as well as buy rows.
        rowItem.description = (ActivityRoot.currentActivity.getString(R.string.buy_amount) + " : "
                + MoneyFormat.formatLocalized(row.getDouble(cursor, "amount")) + " " + G.getCurrencyText())
        rowItem.description2 = (ActivityRoot.currentActivity.getString(R.string.date_time) + " : "
                + AppUtils.wrapBold(row.getString(cursor, BuySellRepository.dateTimeColumn)))
        rowItem.prefix = "person_"
        rowItem.targetClass = ActivityViewBuySell::class.java
        rowItem.extraKey = "buy_sell_id"
        rowItem.extraValue = ActivityRoot.currentActivity.getString(R.string.ic_lin_buy)
        // compareRowDates sorts on startDate, which is parsed with parseDateToLong rather than the
        // date-time parser used for filtering.
        rowItem.startDate = AppUtils.parseDateToLong(row.getString(cursor, BuySellRepository.dateTimeColumn))
        rowItem.endDate = row.getLongOrZero(cursor, Person.updateTimeColumn)
        ActivityReportDetails.items.add(rowItem)
    }

    /**
     * An id of 0L produces the header row, so a record with id 0 can never be written as a data
     * row.
     */
    fun addBuySellExcelRow(buySellId: Long) {
        if (buySellId == 0L) {
            val headerRow = ExcelRow()
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.id))
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.person_name))
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.buy_amount) + " (" + G.getCurrencyText() + ")")
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.payed_amount) + " (" + G.getCurrencyText() + ")")
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.cheque) + " (" + G.getCurrencyText() + ")")
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.buy_list))
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.date))
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.phone))
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.address))
            // The header is inserted at the front; callers add it after all data rows so it ends
            // up first.
            ActivityReportRoot.state.excelArray.add(0, headerRow)
        } else {
            val buySell = DbRecords.loadBuySell(buySellId)
            // The person columns use the same larger-id rule as the filter in loadBuySellReport.
            val personId = max(buySell.buyerId, buySell.sellerId)
            val dataRow = ExcelRow()
            dataRow.cells.add("$buySellId")
            dataRow.cells.add(Person.name(personId))
            dataRow.cells.add("" + buySell.amount)
            dataRow.cells.add("" + buySell.pay)
            dataRow.cells.add("" + Cheque.getTotalAmount(buySellId))
            dataRow.cells.add("" + BuySellRepository.getItemsText(buySellId))
            dataRow.cells.add(buySell.dateTime)
            dataRow.cells.add(Person.phone(personId))
            dataRow.cells.add(Person.address(personId))
            // Data rows are appended in cursor order, each with nine cells that match the nine
            // header columns.
            ActivityReportRoot.state.excelArray.add(dataRow)
        }
    }

    /**
     * Same filtering and branching as loadBuySellReport, but the detail items are not sorted
     * afterwards.
     */
    fun loadPayReciveReport(activity: Activity) {
        val cursor = G.getDatabaseInstance().rawQuery("SELECT * FROM pay_recive WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            val row = CursorHelper
            val payerId = row.getLongOrZero(cursor, "payer_id")
            val receiverId = row.getLongOrZero(cursor, "receiver_id")
            val maxId = max(payerId, receiverId)

            if (!ActivityReportRoot.state.chkPersons.isChecked && !ActivityReportRoot.state.selectedPersons.contains(maxId)) {
                continue
            }
            if (!Person.isValid(maxId)) {
                continue
            }

            // The parsed date is the value the inclusive range checks below use.
            val dateMillis = AppUtils.parseDateTimeToLong(row.getString(cursor, PayReciveTable.dateTimeColumn))
            val amount = row.getDouble(cursor, "amount")

            if (activity is ActivityReportRoot) {
                if (ActivityReportRoot.state.isDateRangeSet &&
                    ActivityReportRoot.state.endDate >= dateMillis && ActivityReportRoot.state.startDate <= dateMillis) {
                    addPayAmountToTotals(payerId, amount, receiverId)
                } else if (!ActivityReportRoot.state.isDateRangeSet) {
                    addPayAmountToTotals(payerId, amount, receiverId)
                }
            } else if (activity is ActivityReportDetails) {
                val details = activity
                // Each report key lists only the rows where the owner is on the matching side: the
                // payer for pay and the receiver for receive.
                if (details.reportKey == ReportKeys.pay && payerId == Constants.ownerId) {
                    addPayReciveRowIfInRange(details, dateMillis, this, cursor)
                }
                if (details.reportKey == ReportKeys.receive && receiverId == Constants.ownerId) {
                    addPayReciveRowIfInRange(details, dateMillis, this, cursor)
                }
            }
        }
        cursor.close()

        if (activity is ActivityReportDetails) {
            val details = activity
            if (details.isExportExcel) {
                // The header is added after all data rows, and the activity closes once excelArray
                // is filled.
                addPayReciveExcelRow(0L)
                details.finish()
            }
        }
    }

    /**
     * Unlike addAmountToTotals, a row where the owner is neither payer nor receiver changes
     * neither total.
     */
    private fun addPayAmountToTotals(payerId: Long, amount: Double, receiverId: Long) {
        if (payerId == Constants.ownerId) {
            ActivityReportRoot.state.sumPays = AppUtils.addAmount(ActivityReportRoot.state.sumPays, amount)
        } else if (receiverId == Constants.ownerId) {
            ActivityReportRoot.state.sumReceives = AppUtils.addAmount(ActivityReportRoot.state.sumReceives, amount)
        }
    }

    /**
     * The caller passes this same object as rows, so these calls reach the functions below. The
     * range logic matches addBuySellRowIfInRange.
     */
    private fun addPayReciveRowIfInRange(details: ActivityReportDetails, dateMillis: Long, rows: ReportRows, cursor: Cursor) {
        if (details.startDate <= dateMillis && details.endDate >= dateMillis) {
            if (details.isExportExcel) {
                rows.addPayReciveExcelRow(CursorHelper.getLongOrZero(cursor, "pay_recive_id"))
            } else {
                rows.addPayReciveRow(cursor)
            }
        } else if (!details.isHasDateRange) {
            if (details.isExportExcel) {
                rows.addPayReciveExcelRow(CursorHelper.getLongOrZero(cursor, "pay_recive_id"))
            } else {
                rows.addPayReciveRow(cursor)
            }
        }
    }

    fun addPayReciveRow(cursor: Cursor) {
        val row = CursorHelper
        val payerId = row.getLongOrZero(cursor, "payer_id")
        val receiverId = row.getLongOrZero(cursor, "receiver_id")

        val title: String = if (payerId == Constants.ownerId) {
            ActivityRoot.currentActivity.getString(R.string.reciver) + " : " + AppUtils.wrapBold(Person.name(receiverId))
        } else {
            ActivityRoot.currentActivity.getString(R.string.payer) + " : " + AppUtils.wrapBold(Person.name(payerId))
        }

        val rowItem = ReportItem()
        rowItem.itemId = row.getLongOrZero(cursor, "pay_recive_id")
        rowItem.title = title
        rowItem.description = (ActivityRoot.currentActivity.getString(R.string.pay_amount2) + " : "
                + MoneyFormat.formatLocalized(row.getDouble(cursor, "amount")) + " " + G.getCurrencyText())
        rowItem.description2 = (ActivityRoot.currentActivity.getString(R.string.pay_date) + " : "
                + AppUtils.wrapBold(row.getString(cursor, PayReciveTable.dateTimeColumn)))
        // Only itemId, title, descriptions, startDate and endDate depend on the row; the other
        // fields are fixed for every pay_recive item.
        rowItem.prefix = "pay_recive_"
        rowItem.targetClass = ActivityViewPayResive::class.java
        rowItem.extraKey = "pay_recive_id"
        rowItem.extraValue = ActivityRoot.currentActivity.getString(R.string.ic_lin_bankcard)
        rowItem.startDate = AppUtils.parseDateToLong(row.getString(cursor, PayReciveTable.dateTimeColumn))
        rowItem.endDate = row.getLongOrZero(cursor, Person.updateTimeColumn)
        ActivityReportDetails.items.add(rowItem)
    }

    /**
     * As in addBuySellExcelRow, 0L is the header sentinel and produces six columns.
     */
    fun addPayReciveExcelRow(payReciveId: Long) {
        if (payReciveId == 0L) {
            val headerRow = ExcelRow()
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.id))
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.person_name))
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.amount) + " (" + G.getCurrencyText() + ")")
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.method))
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.date_time))
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.more_info))
            ActivityReportRoot.state.excelArray.add(0, headerRow)
        } else {
            val payRecive = DbRecords.loadPayRecive(payReciveId)
            val dataRow = ExcelRow()
            dataRow.cells.add("" + payRecive.id)
            // The name comes from the larger of payer and receiver id, matching the filter in
            // loadPayReciveReport.
            dataRow.cells.add(Person.name(max(payRecive.payerId, payRecive.receiverId)))
            dataRow.cells.add("" + payRecive.amount)
            dataRow.cells.add(payRecive.method)
            dataRow.cells.add(payRecive.dateTime)
            dataRow.cells.add(payRecive.info)
            // Data rows are inserted at index 0, not appended, so the sheet lists them in reverse
            // cursor order. For example, rows A then B, followed by the header, gives [header, B,
            // A].
            ActivityReportRoot.state.excelArray.add(0, dataRow)
        }
    }

    /**
     * Counts new persons for the summary screen, or lists persons for the personList detail report
     * or its export.
     */
    fun loadPersonReport(activity: Activity) {
        val sql: String
        // SQL BETWEEN includes both ends. This range uses fromMillis and toMillis, not the
        // startDate and endDate that the other reports compare against, and the numbers are placed
        // directly into the SQL text.
        if (ActivityReportRoot.state.isDateRangeSet) {
            sql = ("SELECT * FROM person WHERE remove = 0 AND " + Person.insertTimeColumn
                    + " between " + ActivityReportRoot.state.fromMillis + " AND " + ActivityReportRoot.state.toMillis)
        } else {
            sql = "SELECT * FROM person WHERE remove = 0"
        }

        val cursor = G.getDatabaseInstance().rawQuery(sql, null)
        if (activity is ActivityReportRoot) {
            // The summary only needs the row count, so the cursor is closed without being read.
            ActivityReportRoot.state.newPersonCount = cursor.count
            cursor.close()
        } else if (activity is ActivityReportDetails) {
            val details = activity
            while (cursor.moveToNext()) {
                val row = CursorHelper
                val personId = row.getLongOrZero(cursor, "person_id")
                val remove = row.getIntOrZero(cursor, Person.removeColumn)

                // A row flagged remove 1 adds nothing.
                if (remove == 1) {
                    // skip
                } else if (details.isShowCounts || ActivityReportRoot.state.selectedPersons.contains(personId)) {
                    if (details.reportKey == ReportKeys.personList) {
                        addPersonReportRow(details, cursor)
                    }
                }
            }
            cursor.close()

            // The header is inserted at index 0 after the loop, above the appended person rows.
            if (details.isExportExcel) {
                addPersonExcelRow(0L)
                details.finish()
            }
        }
    }

    /**
     * Chooses between an Excel data row and a list item, based on the export flag.
     */
    private fun addPersonReportRow(details: ActivityReportDetails, cursor: Cursor) {
        if (details.isExportExcel) {
            addPersonExcelRow(CursorHelper.getLongOrZero(cursor, "person_id"))
        } else {
            addPersonRow(cursor)
        }
    }

    /**
     * Returns the appended item so loadDebtReport can set its description; no description or
     * startDate is set here.
     */
    fun addPersonRow(cursor: Cursor): ReportItem {
        val row = CursorHelper
        val name = row.getString(cursor, "name")
        val item = ReportItem()
        item.itemId = row.getLongOrZero(cursor, "person_id")
        item.title = ActivityRoot.currentActivity.getString(R.string.person_name) + " : " + AppUtils.wrapBold(name)
        item.prefix = "person_"
        item.targetClass = ActivityViewPerson::class.java
        item.extraKey = "person_id"
        item.extraValue = ActivityRoot.currentActivity.getString(R.string.ic_lin_person)
        item.endDate = row.getLongOrZero(cursor, Person.updateTimeColumn)
        ActivityReportDetails.items.add(item)
        return item
    }

    /**
     * The header has ten columns. In data rows the debt is formatted with MoneyFormat.format2,
     * while the sell, receive, buy and pay sums are written unformatted.
     */
    fun addPersonExcelRow(personId: Long) {
        if (personId == 0L) {
            val headerRow = ExcelRow()
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.id))
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.person_name))
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.sum_sell) + " (" + G.getCurrencyText() + ")")
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.sum_recives) + " (" + G.getCurrencyText() + ")")
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.sum_buyes) + " (" + G.getCurrencyText() + ")")
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.sum_payes) + " (" + G.getCurrencyText() + ")")
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.sum_debts) + " (" + G.getCurrencyText() + ")")
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.phone_number))
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.address))
            headerRow.cells.add(ActivityRoot.currentActivity.getString(R.string.more_info))
            ActivityReportRoot.state.excelArray.add(0, headerRow)
        } else {
            val dataRow = ExcelRow()
            val person = DbRecords.loadPerson(personId)
            dataRow.cells.add("" + person.id)
            dataRow.cells.add(person.name)
            dataRow.cells.add("" + person.sell)
            dataRow.cells.add("" + person.receive)
            dataRow.cells.add("" + person.buy)
            dataRow.cells.add("" + person.pay)
            dataRow.cells.add("" + MoneyFormat.format2(Person.debt(personId)))
            dataRow.cells.add(person.phone)
            dataRow.cells.add(person.address)
            dataRow.cells.add(person.info)
            ActivityReportRoot.state.excelArray.add(dataRow)
        }
    }

    /**
     * For every non-removed person this fills the debt and request counters. It also records the
     * top buyer, payer, seller and receiver for the summary, or lists persons by debt or by
     * request for the details screen.
     */
    fun loadDebtReport(activity: Activity) {
        val cursor = G.getDatabaseInstance().rawQuery("SELECT * FROM person WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            val row = CursorHelper
            val personId = row.getLongOrZero(cursor, "person_id")

            // This is the same selection rule as the other reports, applied directly to person_id.
            if (!ActivityReportRoot.state.chkPersons.isChecked && !ActivityReportRoot.state.selectedPersons.contains(personId)) {
                continue
            }

            // The counters are updated for both activity types, before any Person.isValid check. A
            // debt of exactly zero counts in neither; for example, debts 5, -3 and 0 add one to
            // each counter.
            val debt = Person.debt(personId)
            if (debt > 0.0) {
                ActivityReportRoot.state.personCountByDebt++
            } else if (debt < 0.0) {
                ActivityReportRoot.state.personCountByRequest++
            }

            if (activity is ActivityReportRoot) {
                // The per-person sums for the comparisons below are loaded for state's startDate
                // to endDate range.
                val person = ReportKeys.queryReport(personId, ActivityReportRoot.state.startDate, ActivityReportRoot.state.endDate)
                val sumBuy = person.buy
                val sumPay = person.pay
                val sumSell = person.sell
                val sumReceives = person.receive

                // The strict comparison keeps the earlier person on a tie. A category where no sum
                // beats the value already in state keeps its previous name and id.
                if (sumBuy > ActivityReportRoot.state.mostBuyAmount) {
                    ActivityReportRoot.state.mostBuyAmount = sumBuy
                    ActivityReportRoot.state.mostBuyName = Person.name(personId)
                    ActivityReportRoot.state.mostBuyId = personId
                }
                if (sumPay > ActivityReportRoot.state.mostPayAmount) {
                    ActivityReportRoot.state.mostPayAmount = sumPay
                    ActivityReportRoot.state.mostPayName = Person.name(personId)
                    ActivityReportRoot.state.mostPayId = personId
                }
                if (sumSell > ActivityReportRoot.state.mostSellAmount) {
                    ActivityReportRoot.state.mostSellAmount = sumSell
                    ActivityReportRoot.state.mostSellName = Person.name(personId)
                    ActivityReportRoot.state.mostSellId = personId
                }
                if (sumReceives > ActivityReportRoot.state.mostReceiveAmount) {
                    ActivityReportRoot.state.mostReceiveAmount = sumReceives
                    ActivityReportRoot.state.mostReceiveName = Person.name(personId)
                    ActivityReportRoot.state.mostReceiveId = personId
                }
            } else if (activity is ActivityReportDetails) {
                val details = activity
                // Persons with positive debt are listed only when the details screen has no date
                // range. Person.isValid is checked here, though not for the counters above.
                if (details.reportKey == ReportKeys.personByDebt && Person.isValid(personId) && debt > 0.0 && !details.isHasDateRange) {
                    if (details.isExportExcel) {
                        addPersonExcelRow(personId)
                    } else {
                        // addPersonRow has already added the item to the list; the description is
                        // set afterwards on that same object.
                        val item = addPersonRow(cursor)
                        item.description = (details.getString(R.string.debt_amount) + " : "
                                + MoneyFormat.formatUnsigned(debt) + " " + G.getCurrencyText())
                    }
                }
                // Mirrors the debt branch for persons with negative debt, using the request_amount
                // label.
                if (details.reportKey == ReportKeys.personByRequest && Person.isValid(personId) && debt < 0.0 && !details.isHasDateRange) {
                    if (details.isExportExcel) {
                        addPersonExcelRow(personId)
                    } else {
                        val item = addPersonRow(cursor)
                        item.description = (details.getString(R.string.request_amount) + " : "
                                + MoneyFormat.formatUnsigned(debt) + " " + G.getCurrencyText())
                    }
                }
            }
        }
        cursor.close()

        if (activity is ActivityReportDetails) {
            val details = activity
            if (details.isExportExcel) {
                // As in the other exports, the header goes in last at index 0, ahead of the person
                // rows appended during the loop.
                addPersonExcelRow(0L)
                details.finish()
            }
        }
    }
}
