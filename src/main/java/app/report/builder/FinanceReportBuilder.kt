/*
 * Builds the finance part of a report: fund and account lists, deposits, withdrawals, cheques and
 * costs, all read from the local database through raw SQL. Each public load method runs its query
 * and then branches on the caller. An ActivityReportRoot gets only counts and running totals,
 * written into the shared ActivityReportRoot.Companion state. An ActivityReportDetails gets either
 * screen rows, added to ActivityReportDetails.items, or Excel rows, added to
 * ActivityReportRoot.excelArray. In Excel mode every load method ends the same way: after the data
 * rows it calls the matching add…ExcelRow with id 0, which prepends a header row, and then
 * finishes the activity.
 */
package app.report.builder

import android.app.Activity
import android.database.Cursor

import app.adin.supermarket.R

import fundacc.FundAccTable

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.cheque.ActivityViewCheque
import ir.zallemex.supermarket.cheque.Cheque
import ir.zallemex.supermarket.cost.ActivityViewCost
import ir.zallemex.supermarket.cost.CostTable
import ir.zallemex.supermarket.fund_acc.deposit.ActivityViewDeposit
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.fund.ActivityViewFund
import ir.zallemex.supermarket.fund_acc.withdrawal.ActivityViewWithdrawal
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository as BuySellTable
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import ir.zallemex.supermarket.report.report_all.ReportTableNames

import tools.AppUtils
import tools.CursorHelper
import tools.DB.DbRecords
import tools.MoneyFormat
import tools.UserSession
import tools.activity.ActivityRoot

/**
 * Holds no fields of its own; every result goes into static collections or companion fields owned
 * by the two report activities, so calls from different places share that output.
 */
object FinanceReportBuilder {

    /**
     * Emits one deposit as a row, but only when the details screen was opened for the
     * depositToFund report. loadDeposits calls it for deposits whose fund_acc type is typeM.
     */
    private fun addDepositRowsOfKindA(
        details: ActivityReportDetails,
        cursor: Cursor
    ) {
        if (details.reportKey == ReportTableNames.depositToFund) {
            if (details.isExportExcel) {
                // The id is the only thing the Excel path needs; addDepositExcelRow reloads the
                // full record from DbRecords by that id.
                val id = CursorHelper.getLongOrZero(cursor, "deposit_id")
                addDepositExcelRow(id)
            } else {
                buildDepositRow(cursor)
            }
        }
    }

    /**
     * Same as the kind A helper, but gated on the depositToAcc report key. loadDeposits routes
     * typeL deposits here.
     */
    private fun addDepositRowsOfKindB(
        details: ActivityReportDetails,
        cursor: Cursor
    ) {
        if (details.reportKey == ReportTableNames.depositToAcc) {
            if (details.isExportExcel) {
                val id = CursorHelper.getLongOrZero(cursor, "deposit_id")
                addDepositExcelRow(id)
            } else {
                buildDepositRow(cursor)
            }
        }
    }

    /**
     * Emits one withdrawal as a row only for the withdrawalFromAcc report key. loadWithdrawals
     * routes withdrawals whose fund_acc type is typeL here.
     */
    private fun addWithdrawalRowsOfKindA(
        details: ActivityReportDetails,
        cursor: Cursor
    ) {
        if (details.reportKey == ReportTableNames.withdrawalFromAcc) {
            if (details.isExportExcel) {
                val id = CursorHelper.getLongOrZero(cursor, "withdrawal_id")
                addWithdrawalExcelRow(id)
            } else {
                buildWithdrawalRow(cursor)
            }
        }
    }


    /**
     * Emits one withdrawal only for the withdrawalFromFund report key. loadWithdrawals routes
     * typeM withdrawals here.
     */
    private fun addWithdrawalRowsOfKindB(
        details: ActivityReportDetails,
        cursor: Cursor
    ) {
        if (details.reportKey == ReportTableNames.withdrawalFromFund) {
            if (details.isExportExcel) {
                val id = CursorHelper.getLongOrZero(cursor, "withdrawal_id")
                addWithdrawalExcelRow(id)
            } else {
                buildWithdrawalRow(cursor)
            }
        }
    }

    /**
     * Adds one cheque row unless the report key excludes it. Unlike the deposit and withdrawal
     * helpers, the report key only removes rows here: a key that is neither payedCheque nor
     * receivedCheque lets every cheque through.
     */
    private fun addChequeRow(
        details: ActivityReportDetails,
        receiverId: Long,
        payerId: Long,
        cursor: Cursor
    ) {
        // On the paid-cheques report, a cheque whose receiver is the logged-in person is left out.
        if (details.reportKey == ReportTableNames.payedCheque && receiverId == UserSession.personId) {
            return
        }
        // On the received-cheques report, a cheque whose payer is the logged-in person is left
        // out.
        if (details.reportKey == ReportTableNames.receivedCheque && payerId == UserSession.personId) {
            return
        }
        if (details.isExportExcel) {
            addChequeExcelRow(CursorHelper.getLongOrZero(cursor, "cheque_id"))
        } else {
            buildChequeRow(cursor)
        }
    }

    /**
     * Loads fund_acc rows whose type equals typeL. In root mode it only stores how many there are.
     * In details mode it turns each one into a screen row or an Excel row.
     */
    fun loadFundAccountsTypeL(
        activity: Activity
    ) {
        // The companion object serves as the shared state: it holds the date range in two forms
        // (fromMillis/toMillis and startDate/endDate) and the totals the root screen shows.
        val state = ActivityReportRoot.Companion
        var sql = ""
        // With no date range, every non-removed typeL row matches. With a range, SQL BETWEEN also
        // limits the insert-time column, and BETWEEN includes both fromMillis and toMillis.
        if (!state.isDateRangeSet) {
            sql = ("SELECT * FROM fund_acc"
                    + " where remove = 0 "
                    + "AND type = " + FundAccTable.instance.typeL + " ")
        } else {
            sql = ("SELECT * FROM fund_acc"
                    + " where remove = 0 "
                    + "AND type = " + FundAccTable.instance.typeL + " "
                    + "AND " + FundAccTable.instance.insertTimeColumn + " between "
                    + state.fromMillis
                    + " AND " + state.toMillis)
        }

        val cursor = G.database.rawQuery(sql, null)

        // The root screen needs only the number of matching rows, so it reads cursor.count without
        // iterating. That count already reflects the type and date filters in the SQL.
        if (activity is ActivityReportRoot) {
            state.accountCount = cursor.count.toLong()
        } else if (activity is ActivityReportDetails) {
            val details = activity
            // An Activity that is neither report class falls through both branches. The cursor is
            // still closed below and nothing is produced.
            while (cursor.moveToNext()) {
                if (details.isExportExcel) {
                    val id = CursorHelper.getLongOrZero(cursor, "fund_acc_id")
                    addFundAccountExcelRow(id)
                } else {
                    buildAccountRow(cursor)
                }
            }
        }
        cursor.close()
        // This runs after the loop, so the header row lands at index 0 of excelArray, ahead of the
        // data rows already appended. finish() then closes the details activity once the export
        // data is ready.
        if (activity is ActivityReportDetails && activity.isExportExcel) {
            addFundAccountExcelRow(0)
            activity.finish()
        }
    }

    /**
     * Reads every non-removed deposit and classifies each one by the type of the fund_acc it
     * belongs to. In root mode it adds the price to depositToFund (typeM) or depositToAcc (typeL).
     * In details mode it passes the cursor to the matching row helper.
     */
    fun loadDeposits(
        activity: Activity
    ) {
        val state = ActivityReportRoot.Companion
        // The SQL does not filter by date. Each row's date-time column is parsed and checked
        // against startDate/endDate in the loop, so a date range here uses the parsed deposit
        // date, not the insert time.
        val sql =
            ("SELECT * FROM deposit where remove = 0")
        val cursor = G.database.rawQuery(sql, null)

        while (cursor.moveToNext()) {
            val fundAccId = CursorHelper.getLongOrZero(cursor, "fund_acc_id")
            // This looks up the parent fund_acc's type for every row. A deposit whose account type
            // is neither typeM nor typeL is skipped in both modes.
            val typeId =
                FundAccTable.instance.typeOf(fundAccId)
            val dateTime = CursorHelper.getString(
                cursor, DepositTable.instance.dateTimeColumn
            )
            val longTime = AppUtils.parseDateTimeToLong(dateTime)
            val price = CursorHelper.getDouble(cursor, "price")

            // Root totals are added with AppUtils.sumValues onto whatever the state already holds.
            // Nothing in this object resets them, so a repeated call keeps adding.
            if (activity is ActivityReportRoot) {
                if (typeId == FundAccTable.instance.typeM) {
                    // The range check includes both ends. For example, with startDate 100 and
                    // endDate 200, longTime 100 and 200 are counted and 201 is not. With no range
                    // set, every deposit is counted.
                    if (state.isDateRangeSet && state.endDate >= longTime && state.startDate <= longTime) {
                        state.depositToFund = AppUtils.sumValues(state.depositToFund, price)
                    } else if (!state.isDateRangeSet) {
                        state.depositToFund = AppUtils.sumValues(state.depositToFund, price)
                    }
                } else if (typeId == FundAccTable.instance.typeL) {
                    if (state.isDateRangeSet && state.endDate >= longTime && state.startDate <= longTime) {
                        state.depositToAcc = AppUtils.sumValues(state.depositToAcc, price)
                    } else if (!state.isDateRangeSet) {
                        state.depositToAcc = AppUtils.sumValues(state.depositToAcc, price)
                    }
                }
            } else if (activity is ActivityReportDetails) {
                // The same type and date rules apply as for the root totals. Which rows actually
                // appear then also depends on the report key checked inside the helper.
                val details = activity
                if (typeId == FundAccTable.instance.typeM) {
                    if (state.isDateRangeSet && state.endDate >= longTime && state.startDate <= longTime) {
                        addDepositRowsOfKindA( details, cursor)
                    } else if (!state.isDateRangeSet) {
                        addDepositRowsOfKindA(details, cursor)
                    }
                } else if (typeId == FundAccTable.instance.typeL) {
                    if (state.isDateRangeSet && state.endDate >= longTime && state.startDate <= longTime) {
                        addDepositRowsOfKindB(details, cursor)
                    } else if (!state.isDateRangeSet) {
                        addDepositRowsOfKindB(details, cursor)
                    }
                }
            }
        }
        cursor.close()
        // This prepends the deposit header, after all data rows, and then ends the details
        // activity.
        if (activity is ActivityReportDetails && activity.isExportExcel) {
            addDepositExcelRow(0)
            activity.finish()
        }
    }

    /**
     * Same structure as loadDeposits, applied to the withdrawal table. The root totals are
     * withdrawalFund for typeM accounts and withdrawalAcc for typeL accounts. The date check uses
     * the parsed withdrawal date-time, not SQL.
     */
    fun loadWithdrawals(
        activity: Activity
    ) {
        val state = ActivityReportRoot.Companion
        val sql =
            "SELECT * FROM withdrawal where remove = 0"
        val cursor = G.database.rawQuery(sql, null)

        while (cursor.moveToNext()) {
            val fundAccId =
                CursorHelper.getLongOrZero(cursor, "fund_acc_id")
            val typeId = FundAccTable.instance.typeOf(fundAccId)
            val createdAt = CursorHelper.getString(cursor, WithdrawalTable.instance.dateTimeColumn)
            val longTime = AppUtils.parseDateTimeToLong(createdAt)
            val price = CursorHelper.getDouble(cursor, "price")

            if (activity is ActivityReportRoot) {
                if (typeId == FundAccTable.instance.typeM) {
                    if (state.isDateRangeSet && state.endDate >= longTime && state.startDate <= longTime) {
                        state.withdrawalFund = AppUtils.sumValues(state.withdrawalFund, price)
                    } else if (!state.isDateRangeSet) {
                        state.withdrawalFund = AppUtils.sumValues(state.withdrawalFund, price)
                    }
                } else if (typeId == FundAccTable.instance.typeL) {
                    if (state.isDateRangeSet && state.endDate >= longTime && state.startDate <= longTime) {
                        state.withdrawalAcc = AppUtils.sumValues(state.withdrawalAcc, price)
                    } else if (!state.isDateRangeSet) {
                        state.withdrawalAcc = AppUtils.sumValues(state.withdrawalAcc, price)
                    }
                }
            } else if (activity is ActivityReportDetails) {
                val details = activity
                // The mapping is the reverse of the deposit helpers' naming: typeM withdrawals go
                // to kind B (withdrawalFromFund) and typeL withdrawals go to kind A
                // (withdrawalFromAcc).
                if (typeId == FundAccTable.instance.typeM) {
                    if (state.isDateRangeSet && state.endDate >= longTime && state.startDate <= longTime) {
                        addWithdrawalRowsOfKindB(details, cursor)
                    } else if (!state.isDateRangeSet) {
                        addWithdrawalRowsOfKindB(details, cursor)
                    }
                } else if (typeId == FundAccTable.instance.typeL) {
                    if (state.isDateRangeSet && state.endDate >= longTime && state.startDate <= longTime) {
                        addWithdrawalRowsOfKindA(details, cursor)
                    } else if (!state.isDateRangeSet) {
                        addWithdrawalRowsOfKindA(details, cursor)
                    }
                }
            }
        }
        cursor.close()
        if (activity is ActivityReportDetails && activity.isExportExcel) {
            addWithdrawalExcelRow(0)
            activity.finish()
        }
    }

    /**
     * Loads cheques and splits them by the logged-in person. In root mode it counts and sums
     * cheques the person paid or received. In details mode it emits rows filtered by the details
     * screen's own date range and by the report key.
     */
    fun loadCheques(
        activity: Activity
    ) {
        val state = ActivityReportRoot.Companion
        var sql = ""
        // When a range is set, SQL filters on the cheque insert-time column using
        // fromMillis/toMillis. The details branch below can apply a second date check on a
        // different column.
        if (!state.isDateRangeSet) {
            sql =
                "SELECT * FROM cheque where remove = 0"
        } else {
            sql = ("SELECT * FROM cheque"
                    + " where remove = 0 "
                    + "AND " + Cheque.instance.insertTimeColumn + " between "
                    + state.fromMillis + " AND " + state.toMillis)
        }

        val cursor = G.database.rawQuery(sql, null)

        while (cursor.moveToNext()) {
            val appUtils = AppUtils
            // The column name comes from BuySellTable's dateTimeColumn, and its parsed value is
            // used only for the details-mode date check.
            val dateTime =
                CursorHelper.getString(cursor, BuySellTable.instance.dateTimeColumn)
            val longTime = appUtils.parseDateTimeToLong(dateTime)
            val receiverId =
                CursorHelper.getLongOrZero(cursor, "receiver_id")
            val payerId = CursorHelper.getLongOrZero(cursor, "payer_id")
            val amount = CursorHelper.getDouble(cursor, "amount")

            // The payer test comes first. A cheque where the person is both payer and receiver
            // counts only as paid. A cheque where the person is neither adds to no total.
            if (activity is ActivityReportRoot) {
                if (payerId  == UserSession.personId) {
                    state.payedChequeCount = state.payedChequeCount + 1
                    state.payedChequeAmount = AppUtils.sumValues(state.payedChequeAmount, amount)
                } else if (receiverId == UserSession.personId) {
                    state.receivedChequeCount = state.receivedChequeCount + 1
                    state.receivedChequeAmount =
                        AppUtils.sumValues(state.receivedChequeAmount, amount)
                }
            } else if (activity is ActivityReportDetails) {
                val details = activity
                // This uses the details activity's own startDate/endDate, inclusive on both ends,
                // not the shared root state. A cheque in that window is added even if
                // isHasDateRange is false.
                if (details.startDate <= longTime && details.endDate >= longTime) {
                    addChequeRow(details, receiverId, payerId, cursor)
                } else if (!details.isHasDateRange) {
                    addChequeRow(details, receiverId, payerId, cursor)
                }
            }
        }
        cursor.close()
        if (activity is ActivityReportDetails && activity.isExportExcel) {
            addChequeExcelRow(0)
            activity.finish()
        }
    }

    /**
     * Adds non-removed costs into state.costs, in both modes. In details mode it also emits one
     * row per cost with the amount that counted. A cost with both from_date and to_date set is
     * prorated over its span when a date range is active.
     */
    fun loadCosts(
        activity: Activity
    ) {
        val state = ActivityReportRoot.Companion
        val sql = "SELECT * FROM cost WHERE remove = 0"
        val cursor = G.database.rawQuery(sql, null)
        while (cursor.moveToNext()
        ) {
            val price: Double =
                CursorHelper.getDouble(cursor, "price")
            // A zero price would contribute nothing and would also leave daySum at zero, so the
            // row is skipped entirely, even in details mode.
            if (price == 0.0) continue

            val appUtils = AppUtils
            // daySum holds only this cost's prorated share within the range. It is reset for every
            // cost row.
            var daySum = 0.0
            val fromTime = appUtils.parseDateTimeToLong(
                CursorHelper.getString(cursor, "from_date")
            )
            val toTime = appUtils.parseDateTimeToLong(
                CursorHelper.getString(cursor, "to_date")
            )
            val createTime = appUtils.parseDateTimeToLong(
                CursorHelper.getString(cursor, CostTable.instance.dateTimeColumn)
            )

            // Without a range, the else branch below counts the full price once, whatever the from
            // and to dates are.
            if (state.isDateRangeSet) {
                // If either period bound parses to 0, the cost is treated as a one-time cost on
                // its creation time, and the full price counts when that time falls inside the
                // range. daySum stays 0, so the prorated block below adds no second row.
                if (toTime == 0L || fromTime == 0L) {
                    if (createTime <= state.endDate && state.startDate <= createTime) {
                        state.costs = AppUtils.sumValues(state.costs, price)
                        // The Excel check must come first. Both branches need the details
                        // activity, and a root activity gets only the total.
                        if (activity is ActivityReportDetails && activity.isExportExcel) {
                            addCostExcelRow(CursorHelper.getLongOrZero(cursor, "cost_id"), price)
                        } else if (activity is ActivityReportDetails) {
                            buildCostRow(cursor, price)
                        }
                    }
                }

                // A cost with a period is spread evenly over its days; only days in the range count
                if (toTime != 0L && fromTime != 0L && fromTime <= toTime) {
                    // The loop walks i one unit at a time from fromTime to toTime inclusive. It
                    // skips values outside startDate..endDate and adds one equal share for each
                    // value inside. When fromTime > toTime, or either bound is 0, the loop does
                    // not run.
                    var i = fromTime
                    while (true) {
                        // Out-of-range positions still advance i. The break on toTime must happen
                        // before the increment, or the loop would never stop once i passes toTime.
                        if (i > state.endDate || state.startDate > i) {
                            if (i == toTime) break
                            i++
                            continue
                        }

                        // For example, fromTime 10, toTime 13 and price 400 give totalDays 4 and
                        // dayPrice 100. With startDate 12 and endDate 20, only i = 12 and i = 13
                        // count, so daySum = 200 and state.costs grows by 200.
                        val totalDays = (toTime + 1 - fromTime).toDouble()
                        val dayPrice = price / totalDays
                        state.costs = AppUtils.sumValues(state.costs, dayPrice)
                        daySum = AppUtils.sumValues(daySum, dayPrice)
                        if (i == toTime) break
                        i++
                    }
                }

                // A prorated cost with no overlap with the range leaves daySum at 0 and gets no
                // row. The row shows daySum, not the full price.
                if (daySum != 0.0) {
                    if (activity is ActivityReportDetails && activity.isExportExcel) {
                        addCostExcelRow(
                            CursorHelper.getLongOrZero(cursor, "cost_id"),
                            daySum
                        )
                    } else if (activity is ActivityReportDetails) {
                        buildCostRow(cursor, daySum)
                    }
                }
            } else {
                // With no range set, every non-zero cost counts in full, whether or not it has a
                // period.
                state.costs = AppUtils.sumValues(state.costs, price)
                if (activity is ActivityReportDetails && activity.isExportExcel) {
                    addCostExcelRow(CursorHelper.getLongOrZero(cursor, "cost_id"), price)
                } else if (activity is ActivityReportDetails) {
                    buildCostRow(cursor, price)
                }
            }
        }
        cursor.close()
        if (activity is ActivityReportDetails && activity.isExportExcel) {
            addCostExcelRow(0, 0.0)
            activity.finish()
        }
    }

    /**
     * Same as loadFundAccountsTypeL, but for typeM rows. In root mode it stores the count in
     * fundCount, and in details mode it builds fund rows or fund Excel rows.
     */
    fun loadFundAccountsTypeM(
        activity: Activity
    ) {
        val state = ActivityReportRoot.Companion
        var sql = ""
        if (!state.isDateRangeSet) {
            sql = ("SELECT * FROM fund_acc"
                    + " where remove = 0 "
                    + "AND type = " + FundAccTable.instance.typeM + " ")
        } else {
            sql = ("SELECT * FROM fund_acc" + " where remove = 0 "
                    + "AND type = " + FundAccTable.instance.typeM + " "
                    + "AND " + FundAccTable.instance.insertTimeColumn + " between "
                    + state.fromMillis + " AND " + state.toMillis)
        }

        val cursor = G.database.rawQuery(sql, null)

        // As with accounts, the root screen gets only the row count, already filtered by SQL.
        if (activity is ActivityReportRoot) {
            state.fundCount =
                cursor.count.toLong()
        } else if (activity is ActivityReportDetails) {
            val details = activity
            while (cursor.moveToNext()) {
                if (details.isExportExcel) {
                    val id =
                        CursorHelper.getLongOrZero(cursor, "fund_acc_id")
                    addFundExcelRow(id)
                } else {
                    buildFundRow(cursor)
                }
            }
        }
        cursor.close()
        if (activity is ActivityReportDetails && activity.isExportExcel) {
            addFundExcelRow(0)
            activity.finish()
        }
    }

    /**
     * Turns the current fund_acc cursor row into a screen item showing the account name and its
     * balance. It appends the item to ActivityReportDetails.items and also returns it. The cursor
     * must already sit on a row.
     */
    fun buildAccountRow(cursor: Cursor): ActivityReportDetails.ReportItem {
        val appUtils = AppUtils

        val deposit = CursorHelper.getDouble(cursor, "deposit")
        val withdrawal = CursorHelper.getDouble(cursor, "withdrawal")
        // The balance is computed from the row's deposit and withdrawal columns as deposit minus
        // withdrawal, for example 500 − 120 = 380. Any stored balance column is not read.
        val balance = appUtils.sumValues(deposit,-withdrawal)

        val item = ActivityReportDetails.ReportItem()
        item.itemId = CursorHelper.getLongOrZero(cursor, "fund_acc_id")

        item.title = (
            (ActivityRoot.currentActivity
                .getString(R.string.account) + " : "
                    + appUtils.wrapBold(
                CursorHelper.getString(cursor, "name")
            ))
        )

        item.description = ((ActivityRoot.currentActivity
            .getString(R.string.account_balance) + " : "
                + appUtils.wrapBold(
            MoneyFormat.instance.format2(balance) + " " + G.getCurrency()
        )))
        // prefix, targetClass and extraKey travel with the item. extraValue receives an icon
        // string resource rather than an id. The item id is held separately in itemId.
        item.prefix = ("fund_acc_")
        item.targetClass = ActivityViewFund::class.java
        item.extraKey = "fund_acc_id"
        item.extraValue = ActivityRoot.currentActivity.getString(R.string.ic_lin_bankcard)
        item.personId = CursorHelper.getLongOrZero(cursor, Person.instance.personIdColumn)
        // The row is added to the shared items list at this point, so callers that ignore the
        // return value still get it on screen.
        ActivityReportDetails.items.add(item)
        return item
    }

    /**
     * Builds one Excel row for a typeL fund_acc. An id of 0 means build the header row instead.
     * The header is inserted at the front of excelArray so it precedes data rows added earlier.
     */
    fun addFundAccountExcelRow( id: Long) {
        // The header's column order here must match the order of cells in the data branch below,
        // or the columns will not line up with their titles.
        if (id == 0L) {
            val row = tools.excel.xls.ExcelRow()
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.id)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.name)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.account_owner_name)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.deposit)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.withdrawal)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.balance)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.card_number)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.account_number)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.shaba)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.bank_branch)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.info)
            )
            ActivityReportRoot.excelArray.add(0, row)
        } else {
            // Data rows reload the whole record from DbRecords by id instead of reading the
            // cursor. Unlike the screen row, the balance here is the record's own balance value.
            val account = DbRecords.instance.fundAccount(id)
            val row = tools.excel.xls.ExcelRow()
            row.cells.add(account.id.toString() + "")
            row.cells.add(account.name)
            row.cells.add(account.ownerName)
            row.cells.add(account.deposit.toString() + "")
            row.cells.add(account.withdrawal.toString() + "")
            row.cells.add(account.balance.toString() + "")
            row.cells.add(account.cardNumber.toString() + "")
            row.cells.add(account.accountNumber.toString() + "")
            row.cells.add(account.shabaNumber.toString() + "")
            row.cells.add(account.bankBranch.toString() + "")
            row.cells.add(account.info.toString() + "")
            ActivityReportRoot.excelArray.add(row)
        }
    }

    /**
     * Builds a screen item for the current cheque cursor row. The title names the other party and
     * the description shows the amount.
     */
    fun buildChequeRow(cursor: Cursor): ActivityReportDetails.ReportItem {
        val payerId = CursorHelper.getLongOrZero(cursor, "payer_id")
        val receiverId = CursorHelper.getLongOrZero(
            cursor, "receiver_id"
        )

        val item = ActivityReportDetails.ReportItem()
        item.itemId = CursorHelper.getLongOrZero(cursor, "cheque_id")

        // If the logged-in person received the cheque, the label is payer, otherwise receiver. In
        // both cases the name shown is that of the larger of payerId and receiverId, as returned
        // by Math.max.
        item.title = (
            if (receiverId == UserSession.personId)
                ((ActivityRoot
                    .currentActivity
                    .getString(R.string.payer) + " : "
                        + Person.instance.nameOf(Math.max(payerId, receiverId))))
            else
                ((ActivityRoot.currentActivity
                    .getString(R.string.reciver) + " : "
                        + Person.instance.nameOf(Math.max(payerId, receiverId))))
        )

        item.description = ((ActivityRoot.currentActivity
            .getString(R.string.cheque_price) + " : "
                + MoneyFormat.instance.formatLocalized(
            CursorHelper.getDouble(cursor, "amount")
        ) + " " + G.getCurrency()))

        // The date is read through WithdrawalTable's dateTimeColumn name.
        item.description2 = (
            (ActivityRoot
                .currentActivity
                .getString(R.string.date_time) + " : "
                    + AppUtils.wrapBold(
                CursorHelper.getString(cursor, WithdrawalTable.instance.dateTimeColumn)
            )))

        item.prefix = ("cheque_")
        item.targetClass = ActivityViewCheque::class.java
        item.extraKey = "cheque_id"
        item.extraValue = ActivityRoot.currentActivity.getString(R.string.ic_lin_cheque)
        item.personId = CursorHelper.getLongOrZero(cursor, Person.instance.personIdColumn)
        ActivityReportDetails.items.add(item)
        return item
    }

    /**
     * Same header-or-data pattern as the other Excel builders: id 0 prepends the column titles,
     * and any other id appends that cheque's fields in the same column order.
     */
    fun addChequeExcelRow(id: Long) {
        if (id == 0L) {
            val row = tools.excel.xls.ExcelRow()
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.id)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.payer)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.reciver)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.cheque_price)
            ) //چک
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.status)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.recive_date)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.due_date)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.bank)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.cheque_number)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.transfer_to)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.more_info)
            )
            ActivityReportRoot.excelArray.add(0, row)
        } else {
            // Payer, receiver and transfer-to are stored as ids and turned into names here. The
            // status column comes from Cheque.instance.getStatusText on isPassed.
            val cheque = DbRecords.instance.cheque(id)
            val row = tools.excel.xls.ExcelRow()
            row.cells.add(cheque.id.toString() + "")
            row.cells.add(
                Person.instance.nameOf(cheque.payerId)
            )
            row.cells.add(
                Person.instance.nameOf(cheque.receiverId)
            )
            row.cells.add(cheque.amount.toString() + "")
            row.cells.add(
                Cheque.instance.getStatusText(cheque.isPassed)
            )
            row.cells.add(cheque.dateTime.toString() + "")
            row.cells.add(cheque.dueDate.toString() + "")
            row.cells.add(cheque.bankName)
            row.cells.add(cheque.chequeNumber)
            row.cells.add(
                Person.instance.nameOf(cheque.transferToId)
            )
            row.cells.add(cheque.info)
            ActivityReportRoot.excelArray.add(row)
        }
    }

    /**
     * Builds a screen item for the current cost row. The amount shown is the daySum passed in,
     * which is either the full price or the prorated share worked out by loadCosts.
     */
    fun buildCostRow(cursor: Cursor, daySum: Double): ActivityReportDetails.ReportItem {
        val item = ActivityReportDetails.ReportItem()
        val fromDate = CursorHelper.getString(cursor, "from_date")
        val toDate = CursorHelper.getString(cursor, "to_date")
        val dateTime = CursorHelper.getString(cursor, CostTable.instance.dateTimeColumn)
        item.itemId = CursorHelper.getLongOrZero(cursor, "cost_id")

        item.title = (
            (ActivityRoot.currentActivity
                .getString(R.string.cost_title) + " : "
                    + AppUtils.wrapBold(
                CursorHelper.getString(cursor, "name")
            ))
        )
        item.description = ((ActivityRoot.currentActivity
            .getString(R.string.amount) + " : "
                + MoneyFormat.instance.formatLocalized(daySum) + " " + G.getCurrency()))

        // When both from_date and to_date are empty strings, the cost has no period and its save
        // date is shown. Otherwise both bounds are shown, even if only one of them is set.
        if (fromDate.length == 0 && toDate.length == 0) {
            item.description2 = (
                (ActivityRoot.currentActivity.getString(R.string.save_date) + " : "
                        + AppUtils.wrapBold(dateTime))
            )
        } else {
            item.description2 = (
                (ActivityRoot.currentActivity.getString(R.string.from_date) + " : "
                        + AppUtils.wrapBold(fromDate)
                        + "  " + ActivityRoot.currentActivity.getString(R.string.toDate) + " : "
                        + AppUtils.wrapBold(toDate))
            )
        }

        item.prefix = ("cost_")
        item.targetClass = ActivityViewCost::class.java
        item.extraKey = "cost_id"
        item.extraValue = ActivityRoot.currentActivity.getString(R.string.ic_cost)
        ActivityReportDetails.items.add(item)
        return item
    }

    /**
     * Builds the cost Excel header when id is 0, otherwise one cost's data row. The amount column
     * takes daySum from the caller, so under a date range it holds the prorated share, not the
     * stored price.
     */
    fun addCostExcelRow( id: Long, daySum: Double) {
        if (id == 0L) {
            val row = tools.excel.xls.ExcelRow()
            row.cells.add(
                ActivityRoot.currentActivity.getString(R.string.cost_title)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.cost_price) + " " + G.getCurrency()
            )
            row.cells.add(
                ActivityRoot.currentActivity.getString(R.string.fromDate)
            )
            row.cells.add(
                ActivityRoot.currentActivity.getString(R.string.toDate)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.add_date_time)
            )
            row.cells.add(
                ActivityRoot.currentActivity.getString(R.string.more_info)
            )
            ActivityReportRoot.excelArray.add(0, row)
        } else {
            val cost = DbRecords.instance.cost(id)
            val row = tools.excel.xls.ExcelRow()
            row.cells.add(cost.name)
            // The raw Double is written with toString, unformatted, for example 200.0.
            row.cells.add(daySum.toString() + "")
            row.cells.add(cost.fromDate)
            row.cells.add(cost.toDate)
            row.cells.add(cost.dateTime)
            row.cells.add(cost.info)
            ActivityReportRoot.excelArray.add(row)
        }
    }

    /**
     * Builds the deposit Excel header when id is 0, otherwise one deposit row loaded from
     * DbRecords. The account column holds the fund_acc name.
     */
    fun addDepositExcelRow( id: Long) {
        if (id == 0L) {
            val row = tools.excel.xls.ExcelRow()
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.id)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.fund_or_acc)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.amount)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.date_time)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.info)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.resion)
            )
            ActivityReportRoot.excelArray.add(0, row)
        } else {
            val deposit = DbRecords.instance.deposit(id)
            val row = tools.excel.xls.ExcelRow()
            // The id column uses the id argument rather than a field of the loaded record. The
            // last column comes from DepositTable.getDescription for that id.
            row.cells.add(id.toString() + "")
            row.cells.add(
                FundAccTable.instance.fundName(deposit.fundAccId)
            )
            row.cells.add(deposit.price.toString() + "")
            row.cells.add(deposit.dateTime.toString() + "")
            row.cells.add(deposit.info.toString() + "")
            row.cells.add(
                DepositTable.instance.getDescription(id).toString() + ""
            )
            ActivityReportRoot.excelArray.add(row)
        }
    }

    /**
     * Builds a screen item for the current deposit cursor row. The title is the target fund_acc's
     * name, then the price and the deposit date-time. The item is appended to the shared items
     * list.
     */
    fun buildDepositRow(cursor: Cursor): ActivityReportDetails.ReportItem {
        val item = ActivityReportDetails.ReportItem()
        item.itemId = CursorHelper.getLongOrZero(cursor, "deposit_id")

        item.title = (
            (ActivityRoot.currentActivity
                .getString(R.string.deposit_to) + " : "
                    + FundAccTable.instance.fundName(
                CursorHelper.getLongOrZero(cursor, "fund_acc_id")
            ))
        )
        item.description = ((ActivityRoot.currentActivity
            .getString(R.string.deposit_amoung) + " : "
                + MoneyFormat.instance.formatLocalized(
            CursorHelper.getDouble(cursor, "price")
        ) + " " + G.getCurrency()))
        item.description2 = (
            (ActivityRoot.currentActivity
                .getString(R.string.date_time) + " : "
                    + AppUtils.wrapBold(
                CursorHelper.getString(cursor, DepositTable.instance.dateTimeColumn)
            ))
        )
        item.prefix = ("deposit_")
        item.targetClass = ActivityViewDeposit::class.java
        item.extraKey = "deposit_id"
        item.extraValue = ActivityRoot.currentActivity.getString(R.string.ic_lin_deposit)
        item.personId = CursorHelper.getLongOrZero(cursor, Person.instance.personIdColumn)
        ActivityReportDetails.items.add(item)
        return item
    }

    /**
     * Same as buildAccountRow but for typeM rows: balance is deposit minus withdrawal from the
     * cursor, under fund labels and with the box icon.
     */
    fun buildFundRow(cursor: Cursor): ActivityReportDetails.ReportItem {
        val appUtils = AppUtils
        val deposit = CursorHelper.getDouble(cursor, "deposit")
        val withdrawal = CursorHelper.getDouble(cursor, "withdrawal")
        val balance = appUtils.sumValues(deposit, -withdrawal)

        val item = ActivityReportDetails.ReportItem()
        item.itemId = CursorHelper.getLongOrZero(cursor, "fund_acc_id")

        item.title = (
            (ActivityRoot.currentActivity
                .getString(R.string.fund_name) + " : "
                    + appUtils.wrapBold(
                CursorHelper.getString(cursor, "name")
            ))
        )
        item.description = ((ActivityRoot.currentActivity
            .getString(R.string.fund_balance) + " : "
                + appUtils.wrapBold(
            MoneyFormat.instance.format2(balance) + " " + G.getCurrency()
        )))
        item.prefix = ("fund_acc_")
        item.targetClass = ActivityViewFund::class.java
        item.extraKey = "fund_acc_id"
        item.extraValue = ActivityRoot.currentActivity.getString(R.string.ic_lin_box)
        item.personId = CursorHelper.getLongOrZero(cursor, Person.instance.personIdColumn)
        ActivityReportDetails.items.add(item)
        return item
    }

    /**
     * Fund Excel rows have six columns, against eleven for accounts; the card, account number,
     * shaba and branch columns are omitted. Id 0 again means prepend the header.
     */
    fun addFundExcelRow(
        id: Long
    ) {
        if (id == 0L) {
            val row = tools.excel.xls.ExcelRow()
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.id)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.name)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.deposit)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.withdrawal)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.balance)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.info)
            )
            ActivityReportRoot.excelArray.add(0, row)
        } else {
            val fundAccount = DbRecords.instance.fundAccount(id)
            val row = tools.excel.xls.ExcelRow()
            row.cells.add(fundAccount.id.toString() + "")
            row.cells.add(fundAccount.name)
            row.cells.add(fundAccount.deposit.toString() + "")
            row.cells.add(fundAccount.withdrawal.toString() + "")
            row.cells.add(fundAccount.balance.toString() + "")
            row.cells.add(fundAccount.info.toString() + "")
            ActivityReportRoot.excelArray.add(row)
        }
    }

    /**
     * Builds the withdrawal Excel header when id is 0, otherwise one withdrawal row. The last
     * column comes from WithdrawalTable.describeWithdrawal for that id.
     */
    fun addWithdrawalExcelRow( id: Long) {
        if (id == 0L) {
            val row = tools.excel.xls.ExcelRow()
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.id)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.fund_or_acc)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.amount)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.date_time)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.info)
            )
            row.cells.add(
                ActivityRoot.currentActivity
                    .getString(R.string.resion)
            )
            ActivityReportRoot.excelArray.add(0, row)
        } else {
            val withdrawal = DbRecords.instance.withdrawal(id)
            val row = tools.excel.xls.ExcelRow()
            row.cells.add(id.toString() + "")
            row.cells.add(
                FundAccTable.instance.fundName(withdrawal.fundAccId)
            )
            row.cells.add(withdrawal.price.toString() + "")
            row.cells.add(withdrawal.dateTime.toString() + "")
            row.cells.add(withdrawal.info.toString() + "")
            row.cells.add(
                WithdrawalTable.instance.describeWithdrawal(id).toString() + ""
            )
            ActivityReportRoot.excelArray.add(row)
        }
    }

    /**
     * Builds a screen item for the current withdrawal cursor row: source fund_acc name, formatted
     * price and the withdrawal date-time. It is appended to the shared items list and returned.
     */
    fun buildWithdrawalRow(cursor: Cursor): ActivityReportDetails.ReportItem {
        val item = ActivityReportDetails.ReportItem()
        item.itemId = CursorHelper.getLongOrZero(cursor, "withdrawal_id")

        item.title = (
            (ActivityRoot.currentActivity
                .getString(R.string.withdrawal) + " : "
                    + FundAccTable.instance.fundName(
                CursorHelper.getLongOrZero(cursor, "fund_acc_id")
            ))
        )
        item.description = ((ActivityRoot.currentActivity
            .getString(R.string.withdrawal_amoung) + " : "
                + MoneyFormat.instance.formatLocalized(
            CursorHelper.getDouble(cursor, "price")
        ) + " " + G.getCurrency()))
        item.description2 = (
            (ActivityRoot.currentActivity
                .getString(R.string.date_time) + " : "
                    + AppUtils.wrapBold(
                CursorHelper.getString(cursor, WithdrawalTable.instance.dateTimeColumn)
            ))
        )
        item.prefix = ("withdrawal_")
        item.targetClass = ActivityViewWithdrawal::class.java
        item.extraKey = "withdrawal_id"
        item.extraValue = ActivityRoot.currentActivity.getString(R.string.ic_lin_withdrawal)
        item.personId = CursorHelper.getLongOrZero(cursor, Person.instance.personIdColumn)
        ActivityReportDetails.items.add(item)
        return item
    }
}
