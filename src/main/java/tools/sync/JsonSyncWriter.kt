/*
 * Applies arrays of JSON rows received during sync to the local database, with one method per
 * table and the same steps in each. Every method reads the row id from the local_id key and gets a
 * long from DB.queryLong for that id. It uses that long both to skip rows and to choose between
 * updateWhere and insert. Column values are built through buildColumnValue. Some methods then flag
 * related rows through BaseTable.tableHelper.markMustUpdate, and hasChanges tells whether a
 * payload carries any key named after a local table.
 */
package tools.sync

import android.util.Log
import fundacc.FundAccTable
import ir.zallemex.supermarket.back_from_buy_sale.BackFromBuySell
import ir.zallemex.supermarket.cheque.Cheque
import ir.zallemex.supermarket.cost.CostTable
import ir.zallemex.supermarket.cost.group.CostGroupTable
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.invoice.utils.PreInvoiceTable
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.category.ProductCategoryStore
import ir.zallemex.supermarket.product.input_output.InOutTable
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.attributes.SkuAttributeTable
import ir.zallemex.supermarket.product.product.attributes.SkuValueTable
import ir.zallemex.supermarket.product.product.invoice_cost.InvoiceCostDb
import ir.zallemex.supermarket.product.product.service.ServiceTable
import ir.zallemex.supermarket.product.product.sku.SkuManager
import ir.zallemex.supermarket.product.store.StoreTable
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject
import tools.AppUtils
import tools.CursorHelper
import tools.DB.BaseTable
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.KeyValuePair

/**
 * Writes synced rows into the local tables. A row is skipped when the local copy already has
 * the same update time, or when it is marked removed and does not exist locally; otherwise it
 * is updated when it exists and inserted when it does not.
 */
object JsonSyncWriter {
    /**
     * JSON key from which every sync method reads the row id. The same number becomes the id
     * column's value on insert and the WHERE value on update, so a synced row keeps the id it
     * arrived with.
     */
    private val localIdKey = "local_id"

    /**
     * Applies rows to back_buy_sell, keyed by back_buy_sell_id. Some column names come from
     * BackFromBuySell.instance and some are fixed strings, so a changed column name there changes
     * both the JSON key read and the column written. After each row that is written, one person id
     * is flagged.
     */
    fun syncBackBuySell(jsonArray: JSONArray) {
        val backFromBuySell = BackFromBuySell.instance
        // 0..<length() covers indexes 0 to length-1, so an empty array does nothing. The cast
        // throws ClassCastException if an element is not a JSON object, which ends the loop after
        // earlier elements have already been passed to the DB calls.
        for (i in 0..<jsonArray.length()) {
            val jsonObject = jsonArray[i] as JSONObject
            // The id is turned into text with "" + localId wherever it is used below, so 42
            // becomes "42" in every KeyValuePair.
            val localId = CursorHelper.getJsonLong(jsonObject, localIdKey)
            // The long returned here is used twice below: it is compared with the incoming update
            // time for the skip test, and it is tested against 0 to choose update or insert.
            val row = DB.instance.queryLong(
                "back_buy_sell",
                java.util.ArrayList<KeyValuePair>(
                    listOf<KeyValuePair>(
                        KeyValuePair(
                            "back_buy_sell_id",
                            "" + localId
                        )
                    )
                )
            )

            // Short-circuit order matters here: getInt on the remove column runs only when the
            // first comparison fails, and org.json getInt throws JSONException when the key is
            // absent or not numeric. Example: 1700 returned with incoming time 1700 skips; 0
            // returned with remove 1 skips; 0 returned with remove 0 goes on to insert.
            if (row == CursorHelper.getJsonLong(
                    jsonObject,
                    backFromBuySell.updateTimeColumn
                ) || (jsonObject.getInt(backFromBuySell.removeColumn) == 1 && row == 0L)
            ) continue

            // Each value is read from the JSON under the same name as its column, so the payload
            // must use the local column names. The id and insert time are left out of this list,
            // so an update never rewrites them.
            val columns = java.util.ArrayList<KeyValuePair>(
                listOf<KeyValuePair>(
                    buildColumnValue(jsonObject, "buyer_id"),
                    buildColumnValue(jsonObject, "seller_id"),
                    buildColumnValue(jsonObject, "amount"),
                    buildColumnValue(jsonObject, backFromBuySell.infoColumn),
                    buildColumnValue(jsonObject, backFromBuySell.dateTimeColumn),
                    buildColumnValue(jsonObject, backFromBuySell.removeColumn),
                    buildColumnValue(jsonObject, backFromBuySell.insertByUserColumn),
                    buildColumnValue(jsonObject, backFromBuySell.updateByUserColumn),
                    buildColumnValue(jsonObject, backFromBuySell.updateTimeColumn)
                )
            )

            // A positive value takes the update path. It filters on back_buy_sell_id with the text
            // form of the incoming id.
            if (row > 0) {
                DB.instance.updateWhere(
                    "back_buy_sell",
                    columns,
                    KeyValuePair("back_buy_sell_id", "" + localId),
                    false
                )
            } else {
                // The id and insert time are added only on insert, so a new local row takes its id
                // and insert time from the payload.
                columns.add(KeyValuePair("back_buy_sell_id", "" + localId))
                columns.add(buildColumnValue(jsonObject, backFromBuySell.insertTimeColumn))
                DB.instance.insert("back_buy_sell", columns, false)
            }

            // Only one person is flagged: the larger of buyer_id and seller_id. For example, buyer
            // 12 and seller 3 flag person 12, and if both are 0 the call gets 0. This runs after
            // an update or an insert but never for a skipped row.
            BaseTable.tableHelper.markMustUpdate(
                "person",
                max(
                    CursorHelper.getJsonLong(jsonObject, "buyer_id"),
                    CursorHelper.getJsonLong(jsonObject, "seller_id")
                )
            )
        }
    }

    /**
     * Applies rows to buy_sell, keyed by buy_sell_id. The invoice fields (off, name,
     * invoice_number, send_status, have_tax) are copied as text. Unlike syncBackBuySell, this
     * method also flags the buy_sell row itself after each write.
     */
    fun syncBuySell(jsonArray: JSONArray) {
        val buySellTable = BuySellRepository.instance
        for (i in 0..<jsonArray.length()) {
            val jsonObject = jsonArray[i] as JSONObject
            val localId = CursorHelper.getJsonLong(jsonObject, localIdKey)
            val row = DB.instance.queryLong(
                "buy_sell",
                java.util.ArrayList<KeyValuePair>(
                    listOf<KeyValuePair>(
                        KeyValuePair(
                            "buy_sell_id",
                            "" + localId
                        )
                    )
                )
            )

            // Rows with remove set to 1 that do exist locally are not skipped. They reach the
            // update branch, so the remove flag is written onto the local copy.
            if (row == CursorHelper.getJsonLong(jsonObject, buySellTable.updateTimeColumn) ||
                (jsonObject.getInt(buySellTable.removeColumn) == 1 && row == 0L)
            ) continue


            // seller_id is listed before buyer_id here. The order of pairs does not decide which
            // value lands in which column, because each pair carries its own column name.
            val columns = java.util.ArrayList<KeyValuePair>(
                listOf<KeyValuePair>(
                    buildColumnValue(jsonObject, "seller_id"),
                    buildColumnValue(jsonObject, "buyer_id"),
                    buildColumnValue(jsonObject, "amount"),
                    buildColumnValue(jsonObject, "off"),
                    buildColumnValue(jsonObject, "name"),
                    buildColumnValue(jsonObject, buySellTable.infoColumn),
                    buildColumnValue(jsonObject, buySellTable.dateTimeColumn),
                    buildColumnValue(jsonObject, "invoice_number"),
                    buildColumnValue(jsonObject, "send_status"),
                    buildColumnValue(jsonObject, "have_tax"),
                    buildColumnValue(jsonObject, buySellTable.removeColumn),
                    buildColumnValue(jsonObject, buySellTable.insertByUserColumn),
                    buildColumnValue(jsonObject, buySellTable.updateByUserColumn),
                    buildColumnValue(jsonObject, buySellTable.updateTimeColumn)
                )
            )

            // updateWhere gets only the payload columns, so local columns not in this list keep
            // their current values.
            if (row > 0) {
                DB.instance.updateWhere(
                    "buy_sell",
                    columns,
                    KeyValuePair("buy_sell_id", "" + localId),
                    false
                )
            } else {
                // The key pair is appended only on this path, so the list sent to updateWhere
                // never contains the column it filters on.
                columns.add(KeyValuePair("buy_sell_id", "" + localId))
                columns.add(buildColumnValue(jsonObject, buySellTable.insertTimeColumn))
                DB.instance.insert("buy_sell", columns, false)
            }

            // Flags this buy_sell id, then the larger of seller_id and buyer_id. For example,
            // seller 5 and buyer 9 flag the row's own localId in buy_sell and person 9.
            BaseTable.tableHelper.markMustUpdate("buy_sell", localId)
            BaseTable.tableHelper.markMustUpdate(
                "person",
                max(
                    CursorHelper.getJsonLong(jsonObject, "seller_id"),
                    CursorHelper.getJsonLong(jsonObject, "buyer_id")
                )
            )
        }
    }

    /**
     * Applies rows to cheque, keyed by cheque_id. Links to fund_acc, buy_sell and the payer,
     * receiver and transfer_to ids are copied as plain values. Nothing is flagged after the write.
     */
    fun syncCheque(jsonArray: JSONArray) {
        val cheque = Cheque.instance
        for (i in 0..<jsonArray.length()) {
            // Here ArrayList is Kotlin's alias for java.util.ArrayList, so the column list has the
            // same type as in the other methods.
            val jsonObject = jsonArray[i] as JSONObject
            val localId = CursorHelper.getJsonLong(jsonObject, localIdKey)
            val row = DB.instance.queryLong(
                "cheque",
                ArrayList<KeyValuePair>(
                    listOf<KeyValuePair>(
                        KeyValuePair(
                            "cheque_id",
                            "" + localId
                        )
                    )
                )
            )

            // A cheque that the local table already holds with the same update time is not written
            // again. A removed cheque that was never stored locally is not created.
            if (row == CursorHelper.getJsonLong(jsonObject, cheque.updateTimeColumn) ||
                (jsonObject.getInt(cheque.removeColumn) == 1 && row == 0L)
            ) continue


            // The dates (transfer_date_time, due_date) and is_passed go through as the strings
            // getJsonString returns. No parsing or range check happens before they reach DB.
            val columns = ArrayList<KeyValuePair>(
                listOf<KeyValuePair>(
                    buildColumnValue(jsonObject, "fund_acc_id"),
                    buildColumnValue(jsonObject, "buy_sell_id"),
                    buildColumnValue(jsonObject, "cheque_number"),
                    buildColumnValue(jsonObject, "bank_name"),
                    buildColumnValue(jsonObject, "payer_id"),
                    buildColumnValue(jsonObject, "receiver_id"),
                    buildColumnValue(jsonObject, "transfer_to_id"),
                    buildColumnValue(jsonObject, "pay_for"),
                    buildColumnValue(jsonObject, "amount"),
                    buildColumnValue(jsonObject, "transfer_date_time"),
                    buildColumnValue(jsonObject, "due_date"),
                    buildColumnValue(jsonObject, "is_passed"),
                    buildColumnValue(jsonObject, cheque.dateTimeColumn),
                    buildColumnValue(jsonObject, cheque.infoColumn),
                    buildColumnValue(jsonObject, cheque.removeColumn),
                    buildColumnValue(jsonObject, cheque.insertByUserColumn),
                    buildColumnValue(jsonObject, cheque.updateByUserColumn),
                    buildColumnValue(jsonObject, cheque.updateTimeColumn)
                )
            )

            // An existing cheque is overwritten column by column with the payload values, filtered
            // by cheque_id.
            if (row > 0) {
                DB.instance.updateWhere(
                    "cheque",
                    columns,
                    KeyValuePair("cheque_id", "" + localId),
                    false
                )
            } else {
                // The insert path adds cheque_id and the payload's insert time, so the new row
                // uses the id from local_id.
                columns.add(KeyValuePair("cheque_id", "" + localId))
                columns.add(buildColumnValue(jsonObject, cheque.insertTimeColumn))
                DB.instance.insert("cheque", columns, false)
            }
        }
    }

    /**
     * Applies rows to cost, keyed by cost_id. It copies name, price, the from/to dates,
     * pay_from_id and cost_group_id. No related rows are flagged, even though the row names a
     * group and a paying source.
     */
    fun syncCost(jsonArray: JSONArray) {
        val costTable = CostTable.instance
        for (i in 0..<jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            // The loop variable is named ob here, but it is the same per-element JSON object as in
            // the first two methods.
            val localId = CursorHelper.getJsonLong(ob, localIdKey)
            val row = DB.instance.queryLong(
                "cost",
                ArrayList<KeyValuePair>(
                    listOf<KeyValuePair>(
                        KeyValuePair("cost_id", "" + localId)
                    )
                )
            )

            // Same two-part skip test. The remove key is read only when the returned long differs
            // from the update time.
            if (row == CursorHelper.getJsonLong(ob, costTable.updateTimeColumn) ||
                (ob.getInt(costTable.removeColumn) == 1 && row == 0L)
            ) continue


            // cost_group_id is copied as text without checking that such a group exists locally.
            // Applying groups before costs is left to the caller.
            val columns = ArrayList<KeyValuePair>(
                listOf<KeyValuePair>(
                    buildColumnValue(ob, "name"),
                    buildColumnValue(ob, "price"),
                    buildColumnValue(ob, costTable.dateTimeColumn),
                    buildColumnValue(ob, "from_date"),
                    buildColumnValue(ob, "to_date"),
                    buildColumnValue(ob, "pay_from_id"),
                    buildColumnValue(ob, costTable.infoColumn),
                    buildColumnValue(ob, "cost_group_id"),
                    buildColumnValue(ob, costTable.removeColumn),
                    buildColumnValue(ob, costTable.insertByUserColumn),
                    buildColumnValue(ob, costTable.updateByUserColumn),
                    buildColumnValue(ob, costTable.updateTimeColumn)
                )
            )

            // Update and insert both pass false as the last argument, the same as every other
            // method here.
            if (row > 0) {
                DB.instance.updateWhere("cost", columns, KeyValuePair("cost_id", "" + localId), false)
            } else {
                columns.add(KeyValuePair("cost_id", "" + localId))
                columns.add(buildColumnValue(ob, costTable.insertTimeColumn))
                DB.instance.insert("cost", columns, false)
            }
        }
    }

    /**
     * Applies rows to cost_group, keyed by cost_group_id. The payload holds only the name, the
     * info column and the common audit columns.
     */
    fun syncCostGroup(jsonArray: JSONArray) {
        val costGroupTable = CostGroupTable.instance
        for (i in 0..<jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val localId = CursorHelper.getJsonLong(ob, localIdKey)
            val row = DB.instance.queryLong(
                "cost_group",
                java.util.ArrayList<KeyValuePair>(
                    listOf<KeyValuePair>(
                        KeyValuePair(
                            "cost_group_id",
                            "" + localId
                        )
                    )
                )
            )

            // A group the local table already holds with the same update time is left alone. A
            // removed group never stored locally is ignored.
            if (row == CursorHelper.getJsonLong(ob, costGroupTable.updateTimeColumn) ||
                (ob.getInt(costGroupTable.removeColumn) == 1 && row == 0L)
            ) continue


            // Only six columns are written on update, so any other local columns of cost_group are
            // not touched by sync.
            val columns = java.util.ArrayList<KeyValuePair>(
                listOf<KeyValuePair>(
                    buildColumnValue(ob, "name"),
                    buildColumnValue(ob, costGroupTable.infoColumn),
                    buildColumnValue(ob, costGroupTable.removeColumn),
                    buildColumnValue(ob, costGroupTable.insertByUserColumn),
                    buildColumnValue(ob, costGroupTable.updateByUserColumn),
                    buildColumnValue(ob, costGroupTable.updateTimeColumn)
                )
            )

            if (row > 0) {
                DB.instance.updateWhere(
                    "cost_group",
                    columns,
                    KeyValuePair("cost_group_id", "" + localId),
                    false
                )
            } else {
                // A new group gets the payload id, so cost rows that refer to that id in
                // cost_group_id can match it.
                columns.add(KeyValuePair("cost_group_id", "" + localId))
                columns.add(buildColumnValue(ob, costGroupTable.insertTimeColumn))
                DB.instance.insert("cost_group", columns, false)
            }
        }
    }

    /**
     * Applies rows to deposit, keyed by deposit_id. After each write it flags fund_acc twice: once
     * with the value countByFundAcc returns for this id before the update, and once with the
     * incoming fund_acc_id.
     */
    fun syncDeposit(jsonArray: JSONArray) {
        val depositTable = DepositTable.instance
        for (i in 0..<jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val localId = CursorHelper.getJsonLong(ob, localIdKey)
            val row = DB.instance.queryLong(
                "deposit",
                java.util.ArrayList<KeyValuePair>(
                    listOf<KeyValuePair>(
                        KeyValuePair(
                            "deposit_id",
                            "" + localId
                        )
                    )
                )
            )

            // As elsewhere, the returned long must differ from the update time before the remove
            // key is read.
            if (row == CursorHelper.getJsonLong(ob, depositTable.updateTimeColumn) ||
                (ob.getInt(depositTable.removeColumn) == 1 && row == 0L)
            ) continue


            // Links to fund_acc, pay_recive, person and cheque are copied as text together with
            // price. pay_recive_id appears twice in this list.
            val columns = java.util.ArrayList<KeyValuePair>(
                listOf<KeyValuePair>(
                    buildColumnValue(ob, "fund_acc_id"),
                    buildColumnValue(ob, "pay_recive_id"),
                    buildColumnValue(ob, "person_id"),
                    buildColumnValue(ob, "cheque_id"),
                    buildColumnValue(ob, "price"),
                    buildColumnValue(ob, "pay_recive_id"),
                    buildColumnValue(ob, depositTable.dateTimeColumn),
                    buildColumnValue(ob, depositTable.infoColumn),
                    buildColumnValue(ob, depositTable.removeColumn),
                    buildColumnValue(ob, depositTable.insertByUserColumn),
                    buildColumnValue(ob, depositTable.updateByUserColumn),
                    buildColumnValue(ob, depositTable.updateTimeColumn)
                )
            )

            // Stays 0 when the row is inserted, so the first flag below then receives id 0.
            var oldFundAcc = 0L
            if (row > 0) {
                // Called before updateWhere, so the deposit table has not yet received this
                // payload's values when this value is read.
                oldFundAcc = DepositTable.instance.countByFundAcc(localId)
                DB.instance.updateWhere(
                    "deposit",
                    columns,
                    KeyValuePair("deposit_id", "" + localId),
                    false
                )
            } else {
                // Insert path: the deposit row takes its id from local_id, and its insert time is
                // set from the payload once.
                columns.add(KeyValuePair("deposit_id", "" + localId))
                columns.add(buildColumnValue(ob, depositTable.insertTimeColumn))
                DB.instance.insert("deposit", columns, false)
            }

            // Both flags run for inserts and updates. If the value from before equals the new
            // fund_acc_id, the same account id is flagged twice.
            BaseTable.tableHelper.markMustUpdate("fund_acc", oldFundAcc)
            BaseTable.tableHelper.markMustUpdate(
                "fund_acc",
                CursorHelper.getJsonLong(ob, "fund_acc_id")
            )
        }
    }

    /**
     * Applies rows to fund_acc, keyed by fund_acc_id, copying name, owner_name, type and the bank
     * fields as text. Every incoming object is logged in full before it is checked.
     */
    fun syncFundAcc(jsonArray: JSONArray) {
        val fundAccTable = FundAccTable.instance
        for (i in 0..<jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val localId = CursorHelper.getJsonLong(ob, localIdKey)
            // Runs for every element, including those skipped below, and writes the whole object,
            // bank and card fields included, to the info log.
            Log.i("wqefrdqf3f3", "ob = $ob")
            val row = DB.instance.queryLong(
                "fund_acc",
                java.util.ArrayList<KeyValuePair>(
                    listOf<KeyValuePair>(
                        KeyValuePair(
                            "fund_acc_id",
                            "" + localId
                        )
                    )
                )
            )

            // An account the local table already holds with the same update time is skipped. A
            // removed account with no local row is not created.
            if (row == CursorHelper.getJsonLong(ob, fundAccTable.updateTimeColumn) ||
                (ob.getInt(fundAccTable.removeColumn) == 1 && row == 0L)
            ) continue


            // The account and card numbers are stored as the strings from the payload. No format
            // check happens here.
            val columns = java.util.ArrayList<KeyValuePair>(
                listOf<KeyValuePair>(
                    buildColumnValue(ob, "name"),
                    buildColumnValue(ob, "owner_name"),
                    buildColumnValue(ob, "type"),
                    buildColumnValue(ob, "bank_branch"),
                    buildColumnValue(ob, "shaba_number"),
                    buildColumnValue(ob, "account_number"),
                    buildColumnValue(ob, "card_number"),
                    buildColumnValue(ob, fundAccTable.infoColumn),
                    buildColumnValue(ob, fundAccTable.removeColumn),
                    buildColumnValue(ob, fundAccTable.insertByUserColumn),
                    buildColumnValue(ob, fundAccTable.updateByUserColumn),
                    buildColumnValue(ob, fundAccTable.updateTimeColumn)
                )
            )

            // Updates filter on fund_acc_id. These are the ids that deposit and withdrawal rows
            // flag after their own writes.
            if (row > 0) {
                DB.instance.updateWhere(
                    "fund_acc",
                    columns,
                    KeyValuePair("fund_acc_id", "" + localId),
                    false
                )
            } else {
                // A new account keeps the payload id, so deposit and withdrawal rows that carry
                // that fund_acc_id refer to it.
                columns.add(KeyValuePair("fund_acc_id", "" + localId))
                columns.add(buildColumnValue(ob, fundAccTable.insertTimeColumn))
                DB.instance.insert("fund_acc", columns, false)
            }
        }
    }

    /**
     * Applies rows to in_out, keyed by in_out_id. This is the widest row here: it links product,
     * sku, store, buy_sell, person, service, invoice_cost and back_buy_sell ids. After each write
     * it flags four related tables.
     */
    fun syncInOut(jsonArray: JSONArray) {
        val inOutTable = InOutTable.instance
        for (i in 0..<jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val localId = CursorHelper.getJsonLong(ob, localIdKey)
            val row = DB.instance.queryLong(
                "in_out",
                java.util.ArrayList<KeyValuePair>(
                    listOf<KeyValuePair>(
                        KeyValuePair(
                            "in_out_id",
                            "" + localId
                        )
                    )
                )
            )

            // The remove key is read only when the returned long and the update time differ. A
            // missing or non-numeric remove value then throws JSONException and stops the loop.
            if (row == CursorHelper.getJsonLong(ob, inOutTable.updateTimeColumn) ||
                (ob.getInt(inOutTable.removeColumn) == 1 && row == 0L)
            ) continue


            // Quantities and money fields (input, output, fee, price, off, off_percent, tax) are
            // copied as text exactly as given. Nothing is recomputed from the product or sku.
            val columns = java.util.ArrayList<KeyValuePair>(
                listOf<KeyValuePair>(
                    buildColumnValue(ob, "product_id"),
                    buildColumnValue(ob, "sku_id"),
                    buildColumnValue(ob, "store_id"),
                    buildColumnValue(ob, "buy_sell_id"),
                    buildColumnValue(ob, "person_id"),
                    buildColumnValue(ob, "name"),
                    buildColumnValue(ob, "invoice_row_id"),
                    buildColumnValue(ob, "input"),
                    buildColumnValue(ob, "output"),
                    buildColumnValue(ob, "fee"),
                    buildColumnValue(ob, "price"),
                    buildColumnValue(ob, "off"),
                    buildColumnValue(ob, "off_percent"),
                    buildColumnValue(ob, "tax"),
                    buildColumnValue(ob, "unit"),
                    buildColumnValue(ob, "is_sub"),
                    buildColumnValue(ob, "is_finish"),
                    buildColumnValue(ob, "expiry_date"),
                    buildColumnValue(ob, "invoice_info"),
                    buildColumnValue(ob, "expiry_date_type"),
                    buildColumnValue(ob, "service_id"),
                    buildColumnValue(ob, "service_fix_price"),
                    buildColumnValue(ob, "invoice_cost_id"),
                    buildColumnValue(ob, "back_buy_sell_id"),
                    buildColumnValue(ob, "back_attach_id"),
                    buildColumnValue(ob, inOutTable.dateTimeColumn),
                    buildColumnValue(ob, inOutTable.infoColumn),
                    buildColumnValue(ob, inOutTable.removeColumn),
                    buildColumnValue(ob, inOutTable.insertByUserColumn),
                    buildColumnValue(ob, inOutTable.updateByUserColumn),
                    buildColumnValue(ob, inOutTable.updateTimeColumn)
                )
            )

            // An existing row is overwritten with the payload columns. The old link ids on the row
            // are not read before this.
            if (row > 0) {
                DB.instance.updateWhere(
                    "in_out",
                    columns,
                    KeyValuePair("in_out_id", "" + localId),
                    false
                )
            } else {
                // A new row keeps the payload id, so other rows that refer to this in_out_id line
                // up with it.
                columns.add(KeyValuePair("in_out_id", "" + localId))
                columns.add(buildColumnValue(ob, inOutTable.insertTimeColumn))
                DB.instance.insert("in_out", columns, false)
            }

            // Flags buy_sell, back_buy_sell, product and person using only the ids in the incoming
            // JSON, so an id the row held before an update is not flagged. Whatever getJsonLong
            // returns for an absent link is passed on as is.
            BaseTable.tableHelper.markMustUpdate(
                "buy_sell",
                CursorHelper.getJsonLong(ob, "buy_sell_id")
            )
            BaseTable.tableHelper.markMustUpdate(
                "back_buy_sell",
                CursorHelper.getJsonLong(ob, "back_buy_sell_id")
            )
            BaseTable.tableHelper.markMustUpdate(
                "product",
                CursorHelper.getJsonLong(ob, "product_id")
            )
            BaseTable.tableHelper.markMustUpdate(
                "person",
                CursorHelper.getJsonLong(ob, "person_id")
            )
        }
    }

    /**
     * Applies rows to invoice_cost, keyed by invoice_cost_id, copying name, price, unit, info and
     * invoice_info. in_out rows refer to these ids through invoice_cost_id.
     */
    fun syncInvoiceCost(jsonArray: JSONArray) {
        val invoiceCostDb = InvoiceCostDb.instance
        for (i in 0..<jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val localId = CursorHelper.getJsonLong(ob, localIdKey)
            val row = DB.instance.queryLong(
                "invoice_cost",
                java.util.ArrayList<KeyValuePair>(
                    listOf<KeyValuePair>(
                        KeyValuePair(
                            "invoice_cost_id",
                            "" + localId
                        )
                    )
                )
            )

            // Same skip rule. A removed invoice cost with no local row is never stored.
            if (row == CursorHelper.getJsonLong(ob, invoiceCostDb.updateTimeColumn) ||
                (ob.getInt(invoiceCostDb.removeColumn) == 1 && row == 0L)
            ) continue


            // Both the info column and invoice_info are copied as separate fields.
            val columns = java.util.ArrayList<KeyValuePair>(
                listOf<KeyValuePair>(
                    buildColumnValue(ob, "name"),
                    buildColumnValue(ob, "price"),
                    buildColumnValue(ob, "unit"),
                    buildColumnValue(ob, invoiceCostDb.infoColumn),
                    buildColumnValue(ob, "invoice_info"),
                    buildColumnValue(ob, invoiceCostDb.removeColumn),
                    buildColumnValue(ob, invoiceCostDb.insertByUserColumn),
                    buildColumnValue(ob, invoiceCostDb.updateByUserColumn),
                    buildColumnValue(ob, invoiceCostDb.updateTimeColumn)
                )
            )

            // Update filters on invoice_cost_id alone.
            if (row > 0) {
                DB.instance.updateWhere(
                    "invoice_cost",
                    columns,
                    KeyValuePair("invoice_cost_id", "" + localId),
                    false
                )
            } else {
                // A new row takes the payload id and insert time.
                columns.add(KeyValuePair("invoice_cost_id", "" + localId))
                columns.add(buildColumnValue(ob, invoiceCostDb.insertTimeColumn))
                DB.instance.insert("invoice_cost", columns, false)
            }
        }
    }

    /**
     * Applies rows to pay_recive, keyed by pay_recive_id. It copies buy_sell_id, fund_acc_id,
     * payer_id, receiver_id, the amounts and the method. One person is flagged after the write,
     * but no fund_acc or buy_sell row is.
     */
    fun syncPayRecive(jsonArray: JSONArray) {
        val payReciveTable = PayReciveTable.instance
        for (i in 0..<jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val localId = CursorHelper.getJsonLong(ob, localIdKey)
            val row = DB.instance.queryLong(
                "pay_recive",
                java.util.ArrayList<KeyValuePair>(
                    listOf<KeyValuePair>(
                        KeyValuePair(
                            "pay_recive_id",
                            "" + localId
                        )
                    )
                )
            )

            // The returned long must differ from the update time before the remove key is
            // consulted.
            if (row == CursorHelper.getJsonLong(ob, payReciveTable.updateTimeColumn) ||
                (ob.getInt(payReciveTable.removeColumn) == 1 && row == 0L)
            ) continue


            // is_marketer and method are copied as text. Their values are not checked here.
            val columns = java.util.ArrayList<KeyValuePair>(
                listOf<KeyValuePair>(
                    buildColumnValue(ob, "buy_sell_id"),
                    buildColumnValue(ob, "fund_acc_id"),
                    buildColumnValue(ob, "payer_id"),
                    buildColumnValue(ob, "receiver_id"),
                    buildColumnValue(ob, "amount"),
                    buildColumnValue(ob, "off"),
                    buildColumnValue(ob, "method"),
                    buildColumnValue(ob, "is_marketer"),
                    buildColumnValue(ob, payReciveTable.infoColumn),
                    buildColumnValue(ob, payReciveTable.dateTimeColumn),
                    buildColumnValue(ob, payReciveTable.removeColumn),
                    buildColumnValue(ob, payReciveTable.insertByUserColumn),
                    buildColumnValue(ob, payReciveTable.updateByUserColumn),
                    buildColumnValue(ob, payReciveTable.updateTimeColumn)
                )
            )

            // Existing payments are overwritten by pay_recive_id.
            if (row > 0) {
                DB.instance.updateWhere(
                    "pay_recive",
                    columns,
                    KeyValuePair("pay_recive_id", "" + localId),
                    false
                )
            } else {
                // A new payment keeps the payload id, which deposit and withdrawal rows may refer
                // to through pay_recive_id.
                columns.add(KeyValuePair("pay_recive_id", "" + localId))
                columns.add(buildColumnValue(ob, payReciveTable.insertTimeColumn))
                DB.instance.insert("pay_recive", columns, false)
            }

            // Flags only the larger of payer_id and receiver_id. For example, payer 4 and receiver
            // 0 flag person 4, while payer 4 and receiver 7 flag only person 7.
            BaseTable.tableHelper.markMustUpdate(
                "person",
                max(
                    CursorHelper.getJsonLong(ob, "payer_id"),
                    CursorHelper.getJsonLong(ob, "receiver_id")
                )
            )
        }
    }

    /**
     * Applies rows to person, keyed by person_id, copying name, phone, address, postal and
     * registration codes, location and birthday. This method flags nothing, although several other
     * methods flag person ids.
     */
    fun syncPerson(jsonArray: JSONArray) {
        val personTable = Person.instance
        for (i in 0..<jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val localId = CursorHelper.getJsonLong(ob, localIdKey)
            val row = DB.instance.queryLong(
                "person",
                java.util.ArrayList<KeyValuePair>(
                    listOf<KeyValuePair>(
                        KeyValuePair(
                            "person_id",
                            "" + localId
                        )
                    )
                )
            )

            // A person the local table already holds with the same update time is skipped, as is a
            // removed person with no local row.
            if (row == CursorHelper.getJsonLong(ob, personTable.updateTimeColumn) ||
                (ob.getInt(personTable.removeColumn) == 1 && row == 0L)
            ) continue


            // All fields, the birthday included, are copied as the strings getJsonString returns.
            val columns = java.util.ArrayList<KeyValuePair>(
                listOf<KeyValuePair>(
                    buildColumnValue(ob, "name"),
                    buildColumnValue(ob, "phone"),
                    buildColumnValue(ob, "address"),
                    buildColumnValue(ob, "postal_code"),
                    buildColumnValue(ob, "code_eghtesadi"),
                    buildColumnValue(ob, "code_shenase_meli"),
                    buildColumnValue(ob, "location"),
                    buildColumnValue(ob, "birthday"),
                    buildColumnValue(ob, personTable.infoColumn),
                    buildColumnValue(ob, personTable.removeColumn),
                    buildColumnValue(ob, personTable.insertByUserColumn),
                    buildColumnValue(ob, personTable.updateByUserColumn),
                    buildColumnValue(ob, personTable.updateTimeColumn)
                )
            )

            // Existing people are updated by person_id.
            if (row > 0) {
                DB.instance.updateWhere(
                    "person",
                    columns,
                    KeyValuePair("person_id", "" + localId),
                    false
                )
            } else {
                // A new person keeps the payload id, so buyer_id, seller_id, payer_id and other
                // links in other tables keep pointing at it.
                columns.add(KeyValuePair("person_id", "" + localId))
                columns.add(buildColumnValue(ob, personTable.insertTimeColumn))
                DB.instance.insert("person", columns, false)
            }
        }
    }

    /**
     * Applies rows to pre_invoice, keyed by pre_invoice_id. It copies content, sum, person_id, the
     * date and have_tax. Nothing is flagged afterward.
     */
    fun syncPreInvoice(jsonArray: JSONArray) {
        val preInvoiceTable = PreInvoiceTable.instance
        for (i in 0..<jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val localId = CursorHelper.getJsonLong(ob, localIdKey)
            val row = DB.instance.queryLong(
                "pre_invoice",
                java.util.ArrayList<KeyValuePair>(
                    listOf<KeyValuePair>(
                        KeyValuePair(
                            "pre_invoice_id",
                            "" + localId
                        )
                    )
                )
            )

            // Same skip rule: unchanged rows and removed rows that are unknown locally are passed
            // over.
            if (row == CursorHelper.getJsonLong(ob, preInvoiceTable.updateTimeColumn) ||
                (ob.getInt(preInvoiceTable.removeColumn) == 1 && row == 0L)
            ) continue


            // content and sum are stored as text from the payload. sum is not recomputed from
            // content here.
            val columns = java.util.ArrayList<KeyValuePair>(
                listOf<KeyValuePair>(
                    buildColumnValue(ob, "content"),
                    buildColumnValue(ob, "sum"),
                    buildColumnValue(ob, "person_id"),
                    buildColumnValue(ob, preInvoiceTable.dateTimeColumn),
                    buildColumnValue(ob, "have_tax"),
                    buildColumnValue(ob, preInvoiceTable.infoColumn),
                    buildColumnValue(ob, preInvoiceTable.removeColumn),
                    buildColumnValue(ob, preInvoiceTable.insertByUserColumn),
                    buildColumnValue(ob, preInvoiceTable.updateByUserColumn),
                    buildColumnValue(ob, preInvoiceTable.updateTimeColumn)
                )
            )

            // Update filters on pre_invoice_id.
            if (row > 0) {
                DB.instance.updateWhere(
                    "pre_invoice",
                    columns,
                    KeyValuePair("pre_invoice_id", "" + localId),
                    false
                )
            } else {
                // A new pre-invoice keeps the payload id.
                columns.add(KeyValuePair("pre_invoice_id", "" + localId))
                columns.add(buildColumnValue(ob, preInvoiceTable.insertTimeColumn))
                DB.instance.insert("pre_invoice", columns, false)
            }
        }
    }

    /**
     * Applies rows to product_category, keyed by product_category_id. It copies name, parent and
     * type but no info column.
     */
    fun syncProductCategory(jsonArray: JSONArray) {
        val productCategoryStore = ProductCategoryStore.instance
        for (i in 0..<jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val localId = CursorHelper.getJsonLong(ob, localIdKey)
            // Named cnt here, but it is used exactly like row elsewhere: compared with the update
            // time and tested against 0.
            val cnt = DB.instance.queryLong(
                "product_category",
                java.util.ArrayList<KeyValuePair>(
                    listOf<KeyValuePair>(
                        KeyValuePair(
                            "product_category_id",
                            "" + localId
                        )
                    )
                )
            )

            // The remove key is read only when cnt differs from the update time.
            if (cnt == CursorHelper.getJsonLong(ob, productCategoryStore.updateTimeColumn) ||
                (ob.getInt(productCategoryStore.removeColumn) == 1 && cnt == 0L)
            ) continue


            // This list has no info pair, so an update leaves any local info value as it was.
            val columns = java.util.ArrayList<KeyValuePair>(
                listOf<KeyValuePair>(
                    buildColumnValue(ob, "name"),
                    buildColumnValue(ob, "parent"),
                    buildColumnValue(ob, "type"),
                    buildColumnValue(ob, productCategoryStore.removeColumn),
                    buildColumnValue(ob, productCategoryStore.insertByUserColumn),
                    buildColumnValue(ob, productCategoryStore.updateByUserColumn),
                    buildColumnValue(ob, productCategoryStore.updateTimeColumn)
                )
            )

            // A positive cnt updates the category in place. The parent value is written as given,
            // without checking that the parent exists.
            if (cnt > 0) {
                DB.instance.updateWhere(
                    "product_category",
                    columns,
                    KeyValuePair("product_category_id", "" + localId),
                    false
                )
            } else {
                // A new category keeps its payload id, so parent values in other categories that
                // hold that id refer to it.
                columns.add(KeyValuePair("product_category_id", "" + localId))
                columns.add(buildColumnValue(ob, productCategoryStore.insertTimeColumn))
                DB.instance.insert("product_category", columns, false)
            }
        }
    }

    /**
     * Applies rows to product, keyed by product_id. It copies 25 fields, including codes, groups,
     * main and sub units with their buy and sell prices, zarib, bar_code, stock and expiry
     * minimums, and tax.
     */
    fun syncProduct(jsonArray: JSONArray) {
        val productTable = Product.instance
        for (i in 0..<jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val localId = CursorHelper.getJsonLong(ob, localIdKey)
            val row = DB.instance.queryLong(
                "product",
                java.util.ArrayList<KeyValuePair>(
                    listOf<KeyValuePair>(
                        KeyValuePair(
                            "product_id",
                            "" + localId
                        )
                    )
                )
            )

            // A product the local table already holds with the same update time is skipped. A
            // removed product with no local row is not created.
            if (row == CursorHelper.getJsonLong(ob, productTable.updateTimeColumn) ||
                (ob.getInt(productTable.removeColumn) == 1 && row == 0L)
            ) continue


            // Prices for the main unit and the sub unit are copied independently. Nothing here
            // derives one from the other through zarib.
            val columns = java.util.ArrayList<KeyValuePair>(
                listOf<KeyValuePair>(
                    buildColumnValue(ob, "product_code"),
                    buildColumnValue(ob, "is_advanced_product"),
                    buildColumnValue(ob, "name"),
                    buildColumnValue(ob, "main_group"),
                    buildColumnValue(ob, "sub_group"),
                    buildColumnValue(ob, "unit"),
                    buildColumnValue(ob, "unit_sub"),
                    buildColumnValue(ob, "buy_price"),
                    buildColumnValue(ob, "sell_price"),
                    buildColumnValue(ob, "sell_price2"),
                    buildColumnValue(ob, "buy_price_sub"),
                    buildColumnValue(ob, "sell_price_sub"),
                    buildColumnValue(ob, "sell_price_sub2"),
                    buildColumnValue(ob, "zarib"),
                    buildColumnValue(ob, "invoice_info"),
                    buildColumnValue(ob, "variables"),
                    buildColumnValue(ob, "bar_code"),
                    buildColumnValue(ob, "min_expire"),
                    buildColumnValue(ob, "min_inventory"),
                    buildColumnValue(ob, "tax"),
                    buildColumnValue(ob, productTable.infoColumn),
                    buildColumnValue(ob, productTable.removeColumn),
                    buildColumnValue(ob, productTable.insertByUserColumn),
                    buildColumnValue(ob, productTable.updateByUserColumn),
                    buildColumnValue(ob, productTable.updateTimeColumn)
                )
            )

            // Updates filter on product_id, which is the id syncInOut flags for product after its
            // own writes.
            if (row > 0) {
                DB.instance.updateWhere(
                    "product",
                    columns,
                    KeyValuePair("product_id", "" + localId),
                    false
                )
            } else {
                // A new product keeps its payload id, so sku and in_out rows that carry this
                // product_id match it.
                columns.add(KeyValuePair("product_id", "" + localId))
                columns.add(buildColumnValue(ob, productTable.insertTimeColumn))
                DB.instance.insert("product", columns, false)
            }
        }
    }

    /**
     * Applies rows to sku, keyed by sku_id. It copies product_id, sku_code, prices, the attributes
     * field, bar_code, the minimums and invoice_info. The product it names is not flagged.
     */
    fun syncSku(jsonArray: JSONArray) {
        val skuManager = SkuManager.instance
        for (i in 0..<jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val localId = CursorHelper.getJsonLong(ob, localIdKey)
            val row = DB.instance.queryLong(
                "sku",
                java.util.ArrayList<KeyValuePair>(
                    listOf<KeyValuePair>(
                        KeyValuePair(
                            "sku_id",
                            "" + localId
                        )
                    )
                )
            )

            // Same skip rule, with the sku table's own update-time and remove column names.
            if (row == CursorHelper.getJsonLong(ob, skuManager.updateTimeColumn) ||
                (ob.getInt(skuManager.removeColumn) == 1 && row == 0L)
            ) continue


            // attributes is stored as the single string the payload holds. It is not split into
            // sku_attribute or sku_value rows here.
            val columns = java.util.ArrayList<KeyValuePair>(
                listOf<KeyValuePair>(
                    buildColumnValue(ob, "name"),
                    buildColumnValue(ob, "product_id"),
                    buildColumnValue(ob, "sku_code"),
                    buildColumnValue(ob, "buy_price"),
                    buildColumnValue(ob, "sell_price"),
                    buildColumnValue(ob, "sell_price2"),
                    buildColumnValue(ob, "attributes"),
                    buildColumnValue(ob, "bar_code"),
                    buildColumnValue(ob, "min_expire"),
                    buildColumnValue(ob, "min_inventory"),
                    buildColumnValue(ob, skuManager.infoColumn),
                    buildColumnValue(ob, "invoice_info"),
                    buildColumnValue(ob, skuManager.removeColumn),
                    buildColumnValue(ob, skuManager.insertByUserColumn),
                    buildColumnValue(ob, skuManager.updateByUserColumn),
                    buildColumnValue(ob, skuManager.updateTimeColumn)
                )
            )

            // Existing skus are overwritten by sku_id.
            if (row > 0) {
                DB.instance.updateWhere("sku", columns, KeyValuePair("sku_id", "" + localId), false)
            } else {
                // A new sku keeps its payload id, which in_out rows refer to through sku_id.
                columns.add(KeyValuePair("sku_id", "" + localId))
                columns.add(buildColumnValue(ob, skuManager.insertTimeColumn))
                DB.instance.insert("sku", columns, false)
            }
        }
    }

    /**
     * Applies rows to sku_attribute, keyed by sku_attribute_id, copying name, type and info.
     */
    fun syncSkuAttribute(jsonArray: JSONArray) {
        val skuAttributeTable = SkuAttributeTable.instance
        for (i in 0..<jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val localId = CursorHelper.getJsonLong(ob, localIdKey)
            val row = DB.instance.queryLong(
                "sku_attribute",
                java.util.ArrayList<KeyValuePair>(
                    listOf<KeyValuePair>(
                        KeyValuePair(
                            "sku_attribute_id",
                            "" + localId
                        )
                    )
                )
            )

            // Unchanged or never-stored removed attributes are skipped.
            if (row == CursorHelper.getJsonLong(ob, skuAttributeTable.updateTimeColumn) ||
                (ob.getInt(skuAttributeTable.removeColumn) == 1 && row == 0L)
            ) continue


            // Only seven columns are sent, so other local columns of sku_attribute stay as they
            // are on update.
            val columns = java.util.ArrayList<KeyValuePair>(
                listOf<KeyValuePair>(
                    buildColumnValue(ob, "name"),
                    buildColumnValue(ob, "type"),
                    buildColumnValue(ob, skuAttributeTable.infoColumn),
                    buildColumnValue(ob, skuAttributeTable.removeColumn),
                    buildColumnValue(ob, skuAttributeTable.insertByUserColumn),
                    buildColumnValue(ob, skuAttributeTable.updateByUserColumn),
                    buildColumnValue(ob, skuAttributeTable.updateTimeColumn)
                )
            )

            // Update filters on sku_attribute_id.
            if (row > 0) {
                DB.instance.updateWhere(
                    "sku_attribute",
                    columns,
                    KeyValuePair("sku_attribute_id", "" + localId),
                    false
                )
            } else {
                // A new attribute keeps its payload id, so sku_value rows that name it in
                // sku_attribute_id match.
                columns.add(KeyValuePair("sku_attribute_id", "" + localId))
                columns.add(buildColumnValue(ob, skuAttributeTable.insertTimeColumn))
                DB.instance.insert("sku_attribute", columns, false)
            }
        }
    }

    /**
     * Applies rows to sku_value, keyed by sku_value_id, copying name, sku_attribute_id and
     * color_code. No info column is written.
     */
    fun syncSkuValue(jsonArray: JSONArray) {
        val skuValueTable = SkuValueTable.instance
        for (i in 0..<jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val localId = CursorHelper.getJsonLong(ob, localIdKey)
            val row = DB.instance.queryLong(
                "sku_value",
                java.util.ArrayList<KeyValuePair>(
                    listOf<KeyValuePair>(
                        KeyValuePair(
                            "sku_value_id",
                            "" + localId
                        )
                    )
                )
            )

            // Same skip rule, with the sku_value table's column names.
            if (row == CursorHelper.getJsonLong(ob, skuValueTable.updateTimeColumn) ||
                (ob.getInt(skuValueTable.removeColumn) == 1 && row == 0L)
            ) continue


            // color_code is copied as text without any format check.
            val columns = java.util.ArrayList<KeyValuePair>(
                listOf<KeyValuePair>(
                    buildColumnValue(ob, "name"),
                    buildColumnValue(ob, "sku_attribute_id"),
                    buildColumnValue(ob, "color_code"),
                    buildColumnValue(ob, skuValueTable.removeColumn),
                    buildColumnValue(ob, skuValueTable.insertByUserColumn),
                    buildColumnValue(ob, skuValueTable.updateByUserColumn),
                    buildColumnValue(ob, skuValueTable.updateTimeColumn)
                )
            )

            // Existing values are overwritten by sku_value_id.
            if (row > 0) {
                DB.instance.updateWhere(
                    "sku_value",
                    columns,
                    KeyValuePair("sku_value_id", "" + localId),
                    false
                )
            } else {
                // A new value keeps its payload id.
                columns.add(KeyValuePair("sku_value_id", "" + localId))
                columns.add(buildColumnValue(ob, skuValueTable.insertTimeColumn))
                DB.instance.insert("sku_value", columns, false)
            }
        }
    }

    /**
     * Applies rows to service, keyed by service_id. It copies name, fix_price, price, tax, unit,
     * info and invoice_info.
     */
    fun syncService(jsonArray: JSONArray) {
        val serviceTable = ServiceTable.instance
        for (i in 0..<jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val localId = CursorHelper.getJsonLong(ob, localIdKey)
            val row = DB.instance.queryLong(
                "service",
                java.util.ArrayList<KeyValuePair>(
                    listOf<KeyValuePair>(
                        KeyValuePair(
                            "service_id",
                            "" + localId
                        )
                    )
                )
            )

            // A service the local table already holds with the same update time is skipped, as is
            // a removed service with no local row.
            if (row == CursorHelper.getJsonLong(ob, serviceTable.updateTimeColumn) ||
                (ob.getInt(serviceTable.removeColumn) == 1 && row == 0L)
            ) continue


            // fix_price and price are copied as separate fields, and neither is derived from the
            // other here.
            val columns = java.util.ArrayList<KeyValuePair>(
                listOf<KeyValuePair>(
                    buildColumnValue(ob, "name"),
                    buildColumnValue(ob, "fix_price"),
                    buildColumnValue(ob, "price"),
                    buildColumnValue(ob, "tax"),
                    buildColumnValue(ob, "unit"),
                    buildColumnValue(ob, serviceTable.infoColumn),
                    buildColumnValue(ob, "invoice_info"),
                    buildColumnValue(ob, serviceTable.removeColumn),
                    buildColumnValue(ob, serviceTable.insertByUserColumn),
                    buildColumnValue(ob, serviceTable.updateByUserColumn),
                    buildColumnValue(ob, serviceTable.updateTimeColumn)
                )
            )

            // Updates filter on service_id, the id in_out rows carry in service_id.
            if (row > 0) {
                DB.instance.updateWhere(
                    "service",
                    columns,
                    KeyValuePair("service_id", "" + localId),
                    false
                )
            } else {
                // A new service keeps its payload id.
                columns.add(KeyValuePair("service_id", "" + localId))
                columns.add(buildColumnValue(ob, serviceTable.insertTimeColumn))
                DB.instance.insert("service", columns, false)
            }
        }
    }

    /**
     * Applies rows to store, keyed by store_id, copying name, phone and address. No info column is
     * written.
     */
    fun syncStore(jsonArray: JSONArray) {
        val storeTable = StoreTable.instance
        for (i in 0..<jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val localId = CursorHelper.getJsonLong(ob, localIdKey)
            val row = DB.instance.queryLong(
                "store",
                java.util.ArrayList<KeyValuePair>(
                    listOf<KeyValuePair>(
                        KeyValuePair(
                            "store_id",
                            "" + localId
                        )
                    )
                )
            )

            // Same two-part skip test, with the store table's column names.
            if (row == CursorHelper.getJsonLong(ob, storeTable.updateTimeColumn) ||
                (ob.getInt(storeTable.removeColumn) == 1 && row == 0L)
            ) continue


            // Only seven columns are sent, so an update leaves any other store columns unchanged.
            val columns = java.util.ArrayList<KeyValuePair>(
                listOf<KeyValuePair>(
                    buildColumnValue(ob, "name"),
                    buildColumnValue(ob, "phone"),
                    buildColumnValue(ob, "address"),
                    buildColumnValue(ob, storeTable.removeColumn),
                    buildColumnValue(ob, storeTable.insertByUserColumn),
                    buildColumnValue(ob, storeTable.updateByUserColumn),
                    buildColumnValue(ob, storeTable.updateTimeColumn)
                )
            )

            // Existing stores are updated by store_id.
            if (row > 0) {
                DB.instance.updateWhere("store", columns, KeyValuePair("store_id", "" + localId), false)
            } else {
                // A new store keeps its payload id, which in_out rows refer to through store_id.
                columns.add(KeyValuePair("store_id", "" + localId))
                columns.add(buildColumnValue(ob, storeTable.insertTimeColumn))
                DB.instance.insert("store", columns, false)
            }
        }
    }

    /**
     * Applies rows to withdrawal, keyed by withdrawal_id. It copies fund_acc_id, cost_id,
     * cheque_id, pay_recive_id and price. Like syncDeposit, it flags fund_acc twice after each
     * write.
     */
    fun syncWithdrawal(jsonArray: JSONArray) {
        val withdrawalTable = WithdrawalTable.instance
        for (i in 0..<jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val localId = CursorHelper.getJsonLong(ob, localIdKey)
            // Named count here, but it is used like row elsewhere: compared with the update time
            // and tested against 0.
            val count = DB.instance.queryLong(
                "withdrawal",
                java.util.ArrayList<KeyValuePair>(
                    listOf<KeyValuePair>(
                        KeyValuePair(
                            "withdrawal_id",
                            "" + localId
                        )
                    )
                )
            )

            // The remove key is read only when count differs from the update time.
            if (count == CursorHelper.getJsonLong(ob, withdrawalTable.updateTimeColumn) ||
                (ob.getInt(withdrawalTable.removeColumn) == 1 && count == 0L)
            ) continue


            // All link ids are copied as text. The cost, cheque and pay_recive rows they name are
            // not flagged.
            val columns = java.util.ArrayList<KeyValuePair>(
                listOf<KeyValuePair>(
                    buildColumnValue(ob, "fund_acc_id"),
                    buildColumnValue(ob, "cost_id"),
                    buildColumnValue(ob, "cheque_id"),
                    buildColumnValue(ob, "pay_recive_id"),
                    buildColumnValue(ob, "price"),
                    buildColumnValue(ob, withdrawalTable.dateTimeColumn),
                    buildColumnValue(ob, withdrawalTable.infoColumn),
                    buildColumnValue(ob, withdrawalTable.removeColumn),
                    buildColumnValue(ob, withdrawalTable.insertByUserColumn),
                    buildColumnValue(ob, withdrawalTable.updateByUserColumn),
                    buildColumnValue(ob, withdrawalTable.updateTimeColumn)
                )
            )

            // Stays 0 on insert, so the first flag below is then called with id 0.
            var oldFundAcc = 0L
            if (count > 0) {
                // Read before updateWhere, so the withdrawal table has not yet received this
                // payload's values when findIdByFundAcc runs.
                oldFundAcc = WithdrawalTable.instance.findIdByFundAcc(localId)
                DB.instance.updateWhere(
                    "withdrawal",
                    columns,
                    KeyValuePair("withdrawal_id", "" + localId),
                    false
                )
            } else {
                // A new withdrawal keeps its payload id and insert time.
                columns.add(KeyValuePair("withdrawal_id", "" + localId))
                columns.add(buildColumnValue(ob, withdrawalTable.insertTimeColumn))
                DB.instance.insert("withdrawal", columns, false)
            }

            // Flags the value taken before the write and then the incoming fund_acc_id. When they
            // are equal, one account id is flagged twice.
            BaseTable.tableHelper.markMustUpdate("fund_acc", oldFundAcc)
            BaseTable.tableHelper.markMustUpdate(
                "fund_acc",
                CursorHelper.getJsonLong(ob, "fund_acc_id")
            )
        }
    }

    /**
     * Pairs a column name with the text AppUtils.getJsonString returns for the same JSON key.
     * Every column value written by this object passes through here, so numbers and flags alike
     * reach DB as strings. Because it is public, other code can build pairs the same way.
     */
    fun buildColumnValue(ob: JSONObject, key: String): KeyValuePair {
        return KeyValuePair(
            key,
            AppUtils.getJsonString(
                ob,
                key
            )
        )
    }

    /**
     * Returns true as soon as one local table name is a key in jo with a non-null value. org.json
     * isNull is true both for a missing key and for JSON null, so {"person": null} counts as no
     * change. An empty name list, or a payload with none of the names, gives false.
     */
    fun hasChanges(jo: JSONObject): Boolean {
        val tableNames = DatabaseManager.getTableNames()

        for (t in tableNames) {
            // Tables are checked in the order getTableNames returns them, and the loop stops at
            // the first match.
            if (!jo.isNull(t)) {
                return true
            }
        }
        return false
    }
}
