/*
 * Shared table helpers over the app's SQLite database: building or extending a table from column
 * definitions, reading one column of one record, flagging records with must_update, recovering
 * soft-removed records and drawing a record's audit panel. Every query finds a row through the key
 * column named after the table plus "_id", for example person_id for person. Recovery starts in
 * showRecordInfo. When the row's remove column is 1, it adds a red text button. Clicking it opens
 * a popup through confirmRecycle. Confirming calls removeAndRecreate, which runs saveRecord and
 * then recreates the activity.
 */
package tools.DB

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.adin.supermarket.R
import fundacc.FundAccTable
import inventory.InventoryRepository
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.back_from_buy_sale.BackFromBuySell
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import tools.AppUtils
import tools.CursorHelper
import tools.DB.DbRecords as RecordLoader
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.BottomView
import tools.custom_views.ViewFactory

@Suppress("unused")
open class BaseTable {

    companion object {

        /**
         * activity hosts the popup and thisApply supplies the strings and is the one recreated.
         * Nothing changes in the database unless the user confirms.
         */
        internal fun confirmRecycle(activity: Activity, thisApply: Activity, tableName: String, recordId: Long, imgV: View) {
            PopUps.instance.showPopUpWithDefaults(activity,
                thisApply.getString(R.string.attention),
                thisApply.getString(R.string.are_you_sure_recycle_item),
                onConfirm = { removeAndRecreate(tableName,recordId, thisApply) }
            )
        }

        /**
         * The record is recovered before recreate, so the rebuilt screen reads the row as now
         * stored.
         */
        private fun removeAndRecreate(tableName: String, recordId: Long, thisApply: Activity) {
            saveRecord(tableName, recordId)
            thisApply.recreate()
        }

        /**
         * Hides the bottom view twice, once through plain visibility and once through its own
         * hide(). showRecordInfo also calls this from a posted runnable, so it runs again after
         * pending UI work.
         */
        private fun hideBottomView(thisApply: Activity) {
            thisApply.findViewById<BottomView>(R.id.bottomView).setVisibility(View.GONE)
            thisApply.findViewById<BottomView>(R.id.bottomView).hide()
        }

        /**
         * A missing table is created with every column. For an existing table only the absent
         * columns are added, so present columns keep their type and data. For example, columns a
         * INTEGER and b TEXT on table t build create table if not exists t ('a' INTEGER,'b' TEXT);
         */
        fun createOrUpdateTable(table: String, array: List<ColumnDef>) {
            if (!DatabaseManager.tableExists(table)) {
                var query = "create table if not exists $table ("

                array.forEach { k ->
                    query += "'${k.columeName}' ${k.dataType},"
                }
                // Cuts the comma the loop leaves after the last column.
                query =
                    query.substring(0, query.toString().length - 1)
                query += ");"
                G.getDatabase().execSQL(query)
            } else {
                array.forEach { k ->
                    if (!DatabaseManager.hasColumn(table, k.columeName)) {
                        DatabaseManager.addColumn(table, k.columeName, k.dataType)
                    }
                }
            }
        }

        /**
         * Returns true only when a row with this id exists and its remove column holds 1, so a
         * missing row counts as not removed. The column name is read from Person.instance.
         */
        fun isRemoved(tableName: String, recordId: Long): Boolean {
            var remove = false
            val r = G.getDatabase().rawQuery(
                "SELECT * FROM $tableName where ${tableName}_id = $recordId;", null
            )
            if (r.moveToFirst()) {
                val removeValue = CursorHelper.accessors.getIntOrZero(r, Person.instance.removeColumn)
                remove = removeValue == 1
            }
            r.close()
            return remove
        }

        fun markMustUpdate(table: String, recordId: Long) {
            // An id of 0 is ignored, so callers can pass an unset link without checking it first.
            if (recordId == 0L) return
            G.getDatabase().execSQL("UPDATE $table SET $mustUpdateKey = 1 WHERE ${table}_id = $recordId")
            // A fund's stored totals are recomputed at once, so its balance follows every save.
            if (table == "fund_acc") FundAccTable.refreshBalance(recordId)
        }

        /**
         * Deletes the row outright, unlike the remove flag that saveRecord clears.
         */
        fun deleteRecord(table_name: String, recordId: Long) {
            G.getDatabase()
                .execSQL("DELETE FROM $table_name WHERE ${table_name}_id= $recordId")
        }

        /**
         * Recovers a soft-removed record by writing 0 to both remove and send_to_server. The row
         * then reads as not synced, because showRecordInfo shows synced only when send_to_server
         * is 1.
         */
        fun saveRecord(table_name: String, recordId: Long) {
            val updateNeeded: ArrayList<KeyValuePair> = ArrayList()

            updateNeeded.add(KeyValuePair(Product.instance.removeColumn, "0"))
            updateNeeded.add(KeyValuePair(Product.instance.sendToServerColumn, "0"))

            DB.instance.updateWhere(table_name, updateNeeded, KeyValuePair("${table_name}_id","${recordId}"), true)

            // Flag the records linked to the recovered one so they are pushed again
            if (table_name == "in_out") {
                // For in_out rows, the linked buy_sell, back_buy_sell and product records are
                // flagged, each only when its id is above 0.
                val inOut = RecordLoader.getInOut(recordId)
                val buySellId = inOut.buySellId
                val backBuySellId = inOut.backBuySellId
                if (buySellId > 0L) {
                    markMustUpdate("buy_sell", buySellId)
                    val buySell = BuySellRepository.instance
                    // Only the larger of the from and to person ids is flagged. For example, from
                    // 0 and to 42 flags person 42, and from 5 and to 9 flags only person 9.
                    markMustUpdate("person", Math.max(buySell.getFromPersonId(buySellId), buySell.getToPersonId(buySellId)))
                }
                if (backBuySellId > 0L) {
                    markMustUpdate("back_buy_sell", backBuySellId)
                    val backBuySell = BackFromBuySell.instance
                    markMustUpdate("person", Math.max(backBuySell.getFromPersonId(backBuySellId), backBuySell.getToPersonId(backBuySellId)))
                }
                if (inOut.productId > 0L) {
                    markMustUpdate("product", inOut.productId)
                }
            }
            if (table_name == "deposit") {
                // Deposits and withdrawals flag their person and fund account. A zero id is
                // dropped inside markMustUpdate, and a fund account is also rebalanced there.
                val deposit = RecordLoader.getDeposit(recordId)
                markMustUpdate("person", deposit.personId)
                markMustUpdate("fund_acc", deposit.fundAccId)
            }
            if (table_name == "withdrawal") {
                val withdrawal = RecordLoader.getWithdrawal(recordId)
                markMustUpdate("person", withdrawal.personId)
                markMustUpdate("fund_acc", withdrawal.fundAccId)
            }
        }
        /**
         * Column name used by every must_update write and by the aliases below.
         */
        val mustUpdateKey = "must_update"

        /**
         * Runs every recalculation in this fixed order: buy/sell, returns, inventory, persons,
         * then fund accounts.
         */
        fun resetAll() {
            BuySellRepository.instance.recalculateFlagged()
            BackFromBuySell.instance.recalculatePendingAmounts()
            InventoryRepository.refreshInventory()
            Person.instance.reset()
            FundAccTable.instance.reset()
        }

        // The other names callers use for the members above. Every table has the must_update
        // column, which flags a record whose totals resetAll recomputes.
        val tableHelper get() = this
        val flagColumn get() = mustUpdateKey
        val statusColumn get() = mustUpdateKey
        fun flagColumn() = mustUpdateKey
        fun dirtyColumn() = mustUpdateKey
        fun deleteFlagColumn() = mustUpdateKey
        fun getSyncColumn() = mustUpdateKey
        fun active() = mustUpdateKey
        fun markDirty(table: String, recordId: Long) = markMustUpdate(table, recordId)
        fun touchRecord(table: String, recordId: Long) = markMustUpdate(table, recordId)
        fun touchPerson(table: String, recordId: Long) = markMustUpdate(table, recordId)
        fun notifyChanged(table: String, recordId: Long) = markMustUpdate(table, recordId)
        /**
         * This is the only alias here that passes through to DatabaseManager rather than to a
         * member of this class.
         */
        fun deleteTempRecords() = DatabaseManager.deleteTempRecords()
        fun refresh() = resetAll()
        fun prepare() = resetAll()
        fun markResetAll() = resetAll()
        fun clearCache() = resetAll()
        fun checkDatabase() = resetAll()
        fun notifyDataChanged() = resetAll()
        fun refreshTables() = resetAll()
    }
    /**
     * Empty by default, so subclasses override it to declare their columns.
     */
    open val columns: List<ColumnDef> get() = listOf()

    /**
     * Column names shared by the record helpers. showRecordInfo reads several of them through
     * Product.instance.
     */
    val idColumn = "id"

    val infoColumn = "info"

    val sendToServerColumn = "send_to_server"
    val insertTimeColumn = "insert_time_milli"
    val updateTimeColumn = "update_time_milli"
    val insertByUserColumn = "insert_by_user"
    val updateByUserColumn = "update_by_user"
    val removeColumn = "remove"
    val dateTimeColumn = "date_time"

    //types
    val primaryKeyType = "INTEGER PRIMARY KEY AUTOINCREMENT "
    val integerType = "INTEGER"
    /**
     * With this type, new rows start at 0, which isRemoved and showRecordInfo read as not removed
     * and not synced.
     */
    val integerDefaultZeroType = "INTEGER DEFAULT 0"
    val textType = "TEXT"

    /**
     * Reads one column of the row with this id and falls back to 0.0 when no row matches.
     */
    fun readDouble(tableName: String, columeName:String, recordId: Long): Double {
        var out = 0.0
        val r = G.getDatabase().rawQuery(
            "SELECT $columeName FROM  $tableName WHERE ${tableName}_id = $recordId LIMIT 1",
            null
        )

        if (r.moveToFirst())
            out = CursorHelper.accessors.getDouble(r, columeName)
        r.close()
        return out
    }
    /**
     * Falls back to -1 when no row matches, unlike the other readers, so a missing record can be
     * told apart from a stored 0.
     */
    fun readInt(tableName: String, columeName:String, recordId: Long): Int {
        var out = -1
        val r = G.getDatabase().rawQuery(
            "SELECT $columeName FROM $tableName WHERE ${tableName}_id = $recordId LIMIT 1",
            null
        )

        if (r.moveToFirst())
            out = CursorHelper.accessors.getIntOrZero(r, columeName)
        r.close()
        return out
    }
    /**
     * Falls back to 0L when no row matches.
     */
    fun readLong(tableName: String, columeName:String, recordId: Long): Long {
        var out = 0L
        val r = G.getDatabase().rawQuery(
            "SELECT $columeName FROM  $tableName WHERE ${tableName}_id = $recordId LIMIT 1",
            null
        )

        if (r.moveToFirst())
            out = CursorHelper.accessors.getLongOrZero(r, columeName)
        r.close()
        return out
    }
    /**
     * Falls back to an empty string when no row matches.
     */
    fun readString(tableName: String, columeName:String, recordId: Long): String {
        var out = ""
        val r = G.getDatabase().rawQuery(
            "SELECT $columeName FROM  $tableName WHERE ${tableName}_id = $recordId LIMIT 1",
            null
        )

        if (r.moveToFirst())
            out = CursorHelper.accessors.getString(r, columeName)
        r.close()
        return out
    }


     /**
      * Appends an audit panel for one record to wraper. The panel shows the id, who added the
      * record and when, an edit line, sync status and, for removed rows, a recover button. When no
      * row matches, the times stay 0, the users stay empty and both flags stay 0.
      */
     fun showRecordInfo(activity: Activity, wraper: ViewGroup, tableName: String, recordId: Long) {
        var insertTime: Long = 0
        var updateTime: Long = 0
        var created_by: String = ""
        var updated_by: String = ""
         var send_to_server = 0
         var remove = 0

        val cursor = G.getDatabase().rawQuery("SELECT * FROM $tableName WHERE ${tableName}_id = $recordId limit 1", null)
        if (cursor.moveToFirst()) {
            with(CursorHelper.accessors) {
                val prod = Product.instance
                insertTime = getLongOrZero(cursor, prod.insertTimeColumn)
                updateTime = getLongOrZero(cursor, prod.updateTimeColumn)
                created_by = getString(cursor, prod.insertByUserColumn)
                updated_by = getString(cursor, prod.updateByUserColumn)
                send_to_server = getIntOrZero(cursor, prod.sendToServerColumn)
                remove = getIntOrZero(cursor, prod.removeColumn)
            }

        }
        cursor.close()


        // Empty text views act as top spacing.
        ViewFactory.createTextView(activity, wraper, "")
        ViewFactory.createTextView(activity, wraper, "")
        ViewFactory.createTextView(activity, wraper, "")



        // This string is resolved through ActivityRoot.currentActivity rather than the passed
        // activity.
        val iin = ActivityRoot.currentActivity.getString(R.string.iin)


        val id = ViewFactory.createTextView(activity, wraper, AppUtils.wrapBold(activity.getString(R.string.id)+": "+recordId),
            color = R.color.textGray, gravity = Gravity.CENTER)
        // Lets the user select and copy the id.
        id.setTextIsSelectable(true)

        val add_by = activity.getString(R.string.added_by_employee)+": "+ created_by
        // The insert time is formatted as a Jalali date and time and wrapped in small text.
        ViewFactory.createTextView(activity, wraper, "$add_by $iin "+ AppUtils.instance.wrapSmall(AppUtils.instance.formatJalaliDateTime(insertTime, true)),
            color = R.color.textGray, gravity = Gravity.CENTER
        )
        // The edit line appears only when the update time differs from the insert time. A record
        // that was never edited keeps equal times, so it shows only the added line.
        if(updateTime!=insertTime) {
            val editedByEmployee = activity.getString(R.string.edited_by_employee)+": "+updated_by
            ViewFactory.createTextView(activity,wraper,
                "$editedByEmployee $iin "+ AppUtils.instance.wrapSmall(AppUtils.instance.formatJalaliDateTime(updateTime, true)),
                color = R.color.textGray, gravity = Gravity.CENTER
            )
        }

        // Centers the sync text and its icon on one row.
        val wraptxtshow = LinearLayout(activity)
        with(wraptxtshow) {
            gravity = Gravity.CENTER
        }
        wraper.addView(wraptxtshow)

        // Only a value of 1 counts as synced and shows a green tick. Any other value, including
        // the 0 that saveRecord writes, shows a red cross.
        if (send_to_server == 1) {
            val txt0 = activity.getString(R.string.synced)
            ViewFactory.createTextView(activity, wraptxtshow, txt0, color = R.color.textGray)
            val icon0 = activity.getString(R.string.ic_lin_circle_tick)
            // The icon view is tagged "icon".
            ViewFactory.createTextView(activity, wraptxtshow, icon0, color = R.color.green_light).setTag("icon")
        } else {
            val txt0 = activity.getString(R.string.not_synced)
            ViewFactory.createTextView(activity, wraptxtshow, txt0, color = R.color.textGray)
            val icon0 = activity.getString(R.string.ic_lin_circle_cross)
            ViewFactory.createTextView(activity, wraptxtshow, icon0, color = R.color.red).setTag("icon")
        }

        if (remove == 1) {
            val rmvText = activity.getString(R.string.this_item_removed_click_to_recover)
            // Built without a parent so it can be inserted at the top of wraper below.
            val rmvBtn = ViewFactory.createTextView(activity,
                mString  = rmvText,
                color  = R.color.red,
                gravity = Gravity.CENTER,
                listener1 = { button -> confirmRecycle(activity, activity, tableName, recordId, button) }
            )
            // Index 0 places the recover button above every other row of the panel.
            wraper.addView(rmvBtn,0)


            // The null check skips layouts that have no bottomView.
            if (activity.findViewById<BottomView>(R.id.bottomView) != null) {
                activity.findViewById<BottomView>(R.id.bottomView).hide()
                activity.findViewById<BottomView>(R.id.bottomView).setVisibility(View.GONE)
                // The view is hidden at once and again after the posted callback runs.
                activity.findViewById<BottomView>(R.id.bottomView).post { hideBottomView(activity) }
            }
        }
        // Empty text view that closes the panel as bottom spacing.
        ViewFactory.createTextView(activity, wraper, "")
    }


}
