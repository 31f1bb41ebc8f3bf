/*
 * Defines the back_buy_sell table and reads, totals, removes and opens its records. Each record
 * ties a buyer and a seller to rows in the in_out table through back_buy_sell_id. The amount
 * column is derived: updateAmount rebuilds it from the linked in_out rows, and
 * recalculatePendingAmounts runs that for every row flagged dirty before clearing the flag.
 * Removal first flags the larger of the buyer and seller ids dirty in person, then marks the
 * linked in_out rows removed, and only then soft-deletes the record itself.
 */
package ir.zallemex.supermarket.back_from_buy_sale

import android.app.Activity
import android.content.Intent
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.product.input_output.InOutTable
import tools.AppUtils.addDecimal
import tools.CursorHelper.Companion.getDouble
import tools.CursorHelper.Companion.getLongOrZero
import tools.UserSession
import tools.DB.BaseTable
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.KeyValuePair
import kotlin.math.max

object BackFromBuySell : BaseTable() {

    /**
     * The list is built anew on each read; amount is declared as text although updateAmount writes
     * a plain number into it.
     */
    override val columns: List<ColumnDef>
        get() = listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("back_buy_sell_id", integerType),
            ColumnDef("buyer_id", integerType),
            ColumnDef("seller_id", integerType),
            ColumnDef("amount", textType),
            ColumnDef(infoColumn, textType),
            ColumnDef(dateTimeColumn, textType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType),
            ColumnDef(tableHelper.dirtyColumn(), integerDefaultZeroType)
        )

    // The other names callers use for the members below.
    val instance: BackFromBuySell get() = this
    /**
     * JvmName renames this getter so it does not clash on the JVM with the getNextId function
     * below, which it simply calls.
     */
    @get:JvmName("nextIdValue") val nextId get() = getNextId()
    /**
     * Here the from-person is the seller and the to-person is the buyer.
     */
    fun getFromPersonId(backBuySellId: Long) = getSellerId(backBuySellId)
    fun getToPersonId(backBuySellId: Long) = getBuyerId(backBuySellId)

    // In/out rows whose back_attach_id points at one of this buy/sell's in/out rows
    fun getInOutIds(back_buy_sell_id: Long): ArrayList<Long> {
        // Holds the back_attach_id values that match this buy/sell's own in_out rows, without
        // repeats.
        val ids = arrayListOf<Long>()
        val in_out_ids_of_buy_sell = arrayListOf<Long>()
        // Step one: ids of live in_out rows whose buy_sell_id equals the argument.
        var cursor =
            G.getDatabase().rawQuery(
                "SELECT in_out_id FROM in_out WHERE buy_sell_id = $back_buy_sell_id AND remove = 0 ",
                null
            )

        while (cursor.moveToNext()) {
            cursor.apply {
                in_out_ids_of_buy_sell.add(getLongOrZero("in_out_id"))
            }
        }
        cursor.close()

        // Step two: every nonzero back_attach_id of live rows across the whole in_out table.
        val all_back_attach_id = arrayListOf<Long>()
        cursor = G.getDatabase().rawQuery(
            "SELECT back_attach_id FROM in_out WHERE back_attach_id > 0 AND remove = 0 ",
            null
        )

        while (cursor.moveToNext()) {
            cursor.apply {
                all_back_attach_id.add(getLongOrZero("back_attach_id"))
            }
        }
        cursor.close()

        // Example: own rows 10 and 11, with back rows 20 and 21 attached to 10 and row 22 attached
        // to 99, give ids [10] and a result of [20, 21].
        for (back_attach_id in all_back_attach_id)
            if (in_out_ids_of_buy_sell.contains(back_attach_id) && back_attach_id != (0L) && !ids.contains(
                    back_attach_id
                )
            )
                ids.add(back_attach_id)

        val back_in_out_ids = arrayListOf<Long>()
        // This last query has no remove filter, so in_out rows already marked removed are returned
        // as well.
        for (current_back_buy_sell in ids) {
            val backCursor = G.getDatabase()
                .rawQuery(
                    "SELECT in_out_id FROM in_out WHERE back_attach_id = $current_back_buy_sell ",
                    null
                )
            while (backCursor.moveToNext())
                back_in_out_ids.add(backCursor.getLongOrZero("in_out_id"))
            backCursor.close()
        }
        return back_in_out_ids
    }

    fun getSellerId(backBuySellId: Long) =
        readLong("back_buy_sell", "seller_id", backBuySellId)

    fun getBuyerId(backBuySellId: Long) =
        readLong("back_buy_sell", "buyer_id", backBuySellId)

    fun getDateTimeText(backBuySellId: Long) = readString("back_buy_sell", dateTimeColumn, backBuySellId)

    /**
     * True only when the stored seller equals UserSession.userId.
     */
    fun hasSeller(buy_sell_id: Long): Boolean = getSellerId(buy_sell_id) == UserSession.userId

    fun getNextId(): Long {
        return DatabaseManager.getLastId("back_buy_sell")
    }

    /**
     * Rebuilds amount for each live row whose dirty flag is 1, through updateAmount.
     */
    fun recalculatePendingAmounts() {
        val cursor = G.getDatabase()
            .rawQuery("SELECT back_buy_sell_id FROM back_buy_sell WHERE ${tableHelper.dirtyColumn()} = 1 and remove = 0", null)
        while (cursor.moveToNext()) {
            updateAmount(cursor.getLongOrZero("back_buy_sell_id"))
        }
        cursor.close()

        // Runs only after the loop and clears the flag on every row of the table, removed ones
        // included.
        G.getDatabase().execSQL("UPDATE back_buy_sell SET ${tableHelper.dirtyColumn()} = 0")
    }

    fun removeBackBuySell(backBuySellId: Long, sendToServer: Boolean) {
        val personId = getBuyerId(backBuySellId)
        val sellerId = getSellerId(backBuySellId)
        // max picks whichever of the two ids is set when the other is zero; only one person row is
        // flagged.
        tableHelper.markDirty("person", max(personId, sellerId))
        var inOutCursor =
            G.getDatabase()
                .rawQuery(
                    "SELECT product_id , in_out_id FROM in_out WHERE back_buy_sell_id = $backBuySellId " +
                            "AND remove = 0 ",
                    null
                )
        // Each live in_out row of this record is marked removed, one by one, before the record
        // itself is deleted.
        while (inOutCursor.moveToNext()) {
            InOutTable.setRemoved(inOutCursor.getLongOrZero("in_out_id"), true)
        }
        inOutCursor.close()

        // A soft delete keyed by back_buy_sell_id, with sendToServer passed through unchanged.
        DB.softDelete("back_buy_sell", KeyValuePair("back_buy_sell_id","$backBuySellId"), sendToServer)
    }

    fun updateAmount(
        backBuySellId: Long
    ) {
        val cursor = G.getDatabase()
            .rawQuery("SELECT * FROM in_out WHERE back_buy_sell_id = $backBuySellId and ${InOutTable.remove_column} = 0",
                null
            )
        // Each row adds max(input, output) times fee, so input 0, output 3 and fee 2.5 add 7.5
        // whichever way the goods moved; with no rows the amount becomes 0.0.
        var backTotalAmount = 0.0
        while (cursor.moveToNext()) {
            val input = cursor.getDouble("input")
            val output = cursor.getDouble("output")
            val fee = cursor.getDouble("fee")
            backTotalAmount = addDecimal(backTotalAmount,(max(input,output) * fee))
        }
        cursor.close()
        // Overwrites the old total with the new sum.
        G.getDatabase().execSQL(
            "UPDATE back_buy_sell SET amount = $backTotalAmount  WHERE back_buy_sell_id = $backBuySellId"
        )
    }

    /**
     * The id travels to the view screen under the extra key back_buy_sell_id.
     */
    fun openBackBuySell(activity: Activity, backBuySellId: Long) {
        activity.startActivity(
            Intent(activity, ActivityViewBackFromBuySell::class.java).putExtra(
                "back_buy_sell_id",
                backBuySellId
            )
        )

    }

}
