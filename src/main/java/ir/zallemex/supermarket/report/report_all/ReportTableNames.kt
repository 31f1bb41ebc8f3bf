/*
 * Holds the string keys for report types and computes one person's summary of trade and payment
 * totals. queryReport reads every non-removed buy_sell row where the person is buyer or seller,
 * then every non-removed pay_recive row where the person is payer or receiver, and filters each
 * row by date. Each amount is added to one of four totals on a DbRecords.Person2. The total is
 * chosen by whether the current UserSession user is that row's buyer or payer.
 */
package ir.zallemex.supermarket.report.report_all

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import tools.AppUtils
import tools.CursorHelper as CursorJsonExtensions
import tools.DB.DbRecords
import tools.UserSession

/** Keys of the available report types. */
object ReportTableNames {
    /**
     * The strings themselves are the keys, including the recive spellings, so compare against
     * these fields rather than retyping the text.
     */
    val personList: String = "person_list"
    val customerList: String = "customer_list"
    val sellerList: String = "seller_list"
    val buy: String = "buy"
    val sell: String = "sell"
    val pay: String = "pay"
    val receive: String = "recive"
    val mostBuy: String = "most_buy"
    val mostPay: String = "most_pay"
    val mostSell: String = "most_sell"
    val mostReceive: String = "most_recive"
    val mostInput: String = "most_input"
    val mostOutput: String = "most_output"
    val personByDebt: String = "person_by_debt"
    val personByRequest: String = "person_by_request"
    val productList: String = "product_list"
    val goodsByInventory: String = "goods_by_inventory"
    val goodsByNoInventory: String = "goods_by_no_inventory"
    val fundList: String = "fund_list"
    val accList: String = "acc_list"
    val depositToFund: String = "deposit_to_fund"
    val depositToAcc: String = "deposit_to_acc"
    val withdrawalFromFund: String = "withdrawal_from_fund"
    val withdrawalFromAcc: String = "withdrawal_from_acc"
    val chequeList: String = "cheque_list"
    val payedCheque: String = "payed_cheque"
    val receivedCheque: String = "recived_cheque"
    val input: String = "input"
    val output: String = "output"

    /**
     * Adds the row to buy when the current user is the buyer, and to sell otherwise.
     */
    private fun addBuyAmount(
        payerId: Long,
        report: DbRecords.Person2,
        amount: Double
    ) {
        if (payerId == UserSession.userId) {
            report.buy = AppUtils.addAmounts(report.buy, amount)
        } else {
            report.sell = AppUtils.addAmounts(report.sell, amount)
        }
    }

    /**
     * Adds the row to pay when the current user paid, and to receive otherwise.
     */
    private fun addPayAmount(
        payerId: Long,
        report: DbRecords.Person2,
        amount: Double
    ) {
        if (payerId == UserSession.userId) {
            report.pay = AppUtils.addAmounts(report.pay, amount)
        } else {
            report.receive = AppUtils.addAmounts(report.receive, amount)
        }
    }

    /**
     * Returns a new Person2 whose buy, sell, pay and receive totals start as its constructor sets
     * them and grow through AppUtils.addAmounts. For example, a 100 row whose buyer_id is the
     * current user adds 100 to buy, while a 40 row bought by anyone else adds 40 to sell.
     */
    fun queryReport(
        personId: Long,
        dateStart: Long,
        dateEnd: Long
    ): DbRecords.Person2 {
        val report = DbRecords.Person2()
        val cursor = G.database.rawQuery(
            "SELECT amount , " + BuySellRepository.dateColumn + ", buyer_id, seller_id FROM buy_sell WHERE " + "remove = 0 AND (buyer_id = '" + personId + "' OR  seller_id = '" + personId + "' )", null
        )
        while (cursor.moveToNext()) {
            // The date text is parsed to a long so it can be compared with dateStart and dateEnd,
            // which must be on the same scale.
            val date = AppUtils.parseDateTimeToLong(
                CursorJsonExtensions.getString(
                    cursor,
                    BuySellRepository.dateColumn
                )
            )
            val amount = CursorJsonExtensions.getDouble(cursor, "amount")
            // The buyer counts as the payer, so the user's own purchases go to buy.
            val payerId = CursorJsonExtensions.getLongOrZero(cursor, "buyer_id")
            // A zero range means no date filter.
            if (dateStart == 0L && dateEnd == 0L) {
                addBuyAmount(payerId, report, amount)
            } else if (date in dateStart..dateEnd) {
                addBuyAmount(payerId, report, amount)
            }
        }
        // The first cursor is closed before the second query runs, so only one cursor is open at a
        // time.
        cursor.close()
        val payCursor = G.database.rawQuery(
            "SELECT amount , " + PayReciveTable.dateColumn + ", payer_id, receiver_id FROM pay_recive WHERE " + "remove = 0 AND (payer_id = " + personId + " OR receiver_id = " + personId + " )", null
        )
        while (payCursor.moveToNext()) {
            val date = AppUtils.parseDateTimeToLong(
                CursorJsonExtensions.getString(
                    payCursor,
                    PayReciveTable.dateColumn
                )
            )
            val amount = CursorJsonExtensions.getDouble(payCursor, "amount")
            // Here the payer column decides the total directly: rows the current user paid add to
            // pay, and all others add to receive.
            val payerId = CursorJsonExtensions.getLongOrZero(payCursor, "payer_id")
            if (dateStart == 0L && dateEnd == 0L) {
                addPayAmount(payerId, report, amount)
            } else if (date in dateStart..dateEnd) {
                addPayAmount(payerId, report, amount)
            }
        }
        payCursor.close()
        // A person with no matching rows gets totals exactly as the Person2 constructor left them.
        return report
    }
}
