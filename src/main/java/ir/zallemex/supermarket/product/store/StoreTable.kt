/*
 * Defines the store table's schema and store-level helpers on top of BaseTable. These cover the
 * column list, name and id lookups, the default store setting and seeding of a first store.
 * Lookups here are keyed by the store_id column, not by the primary key column. listStoreIds
 * returns only rows whose remove column is 0. insertDefaultStore and defaultStoreId agree on id 1,
 * so a fresh database has a valid default after seeding.
 */
package ir.zallemex.supermarket.product.store

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent

import app.adin.supermarket.R

import ir.zallemex.supermarket.G

import tools.CursorHelper as CursorHelper
import tools.DB.BaseTable
import tools.DB.ColumnDef
import tools.DB.DatabaseManager
import tools.SettingTable
import tools.activity.ActivityRoot

object StoreTable : BaseTable() {
    val instance get() = this
    /**
     * Aliases for inherited columns: the insert-by-user column serves as creator and the
     * update-time column as version.
     */
    fun getCreatorColumn() = insertByUserColumn
    fun getVersionColumn() = updateTimeColumn
    /**
     * Asked of DatabaseManager on every access, never cached.
     */
    val tableId: Long
        get() = DatabaseManager.getLastId(tableName)
    const val tableName = "store"
    /**
     * A new list is built on each access.
     */
    override val columns: List<ColumnDef>
        get() {
            return listOf(
                ColumnDef(
                    idColumn,
                    primaryKeyType
                ),
                ColumnDef(
                    storeIdColumn,
                    integerType
                ),
                ColumnDef(
                    nameColumn,
                    textType
                ),
                ColumnDef(
                    infoColumn,
                    textType
                ),
                ColumnDef(
                    phoneColumn,
                    textType
                ),
                ColumnDef(
                    addressColumn,
                    textType
                ),
                ColumnDef(
                    sendToServerColumn,
                    integerDefaultZeroType
                ),
                ColumnDef(
                    updateTimeColumn,
                    textType
                ),
                ColumnDef(
                    insertTimeColumn,
                    textType
                ),
                ColumnDef(
                    updateByUserColumn,
                    textType
                ),
                ColumnDef(
                    insertByUserColumn,
                    textType
                ),
                ColumnDef(
                    removeColumn,
                    integerDefaultZeroType
                )
            )

        }









    const val storeIdColumn = "store_id"
    const val nameColumn = "name"
    const val phoneColumn = "phone"
    const val addressColumn = "address"


    fun getStoreName(storeId: Long): String {
        return readString(tableName, nameColumn, storeId)
    }

    @SuppressLint("Range")
    fun listStoreIds(): ArrayList<Long> {
        val list = ArrayList<Long>()
        val mCursor = G.getDatabase().rawQuery(
            "SELECT " + storeIdColumn + " FROM " + tableName + " WHERE " + removeColumn + " = 0", null
        )
        while (mCursor.moveToNext()) {
            val storeId = CursorHelper.getLongOrZero(mCursor, storeIdColumn)
            list.add(storeId)
        }
        mCursor.close()
        return list
    }

    /**
     * The JvmName keeps this getter from clashing with getDefaultStoreId() below, which would
     * otherwise have the same JVM signature.
     */
    @get:JvmName("defaultStoreIdValue")
    val defaultStoreId: Long
        get() {
            // Falls back to 1, the id that insertDefaultStore seeds, when no setting is stored.
            return SettingTable.getLongOr("def_store_id", 1)
        }

    fun getDefaultStoreId(): Long = defaultStoreId

    fun setDefaultStoreId(info: Long) {
        // Stored as text, so 4 is saved as "4" and read back as a long by getLongOr.
        SettingTable.putString("def_store_id", info.toString() + "")
    }

    fun openStore(activity: Activity, storeId: Long) {
        activity.startActivity(
            Intent(
                activity,
                ActivityViewStore::class.java
            ).putExtra("store_id", storeId)
        )
    }

    /**
     * Seeds store_id 1 only when no row with that id exists, so repeat calls insert nothing. It
     * needs a current activity for the localized name, and afterwards it makes 1 the default
     * store.
     */
    fun insertDefaultStore() {
        val mCursor = G.getDatabase().rawQuery(
            "SELECT $storeIdColumn FROM " + tableName + " WHERE " + storeIdColumn + " = 1",
            null
        )
        if (mCursor.count == 0) {
            val word1 = ActivityRoot.currentActivity().getString(R.string.first_store)!!
            // Sets the insert user to SYSTEM and the insert time to epoch milliseconds. The update
            // time column is not given here.
            G.getDatabase().execSQL(
                "INSERT INTO " + tableName + " (" + nameColumn + " ," + storeIdColumn + " , " + insertByUserColumn + " , " + insertTimeColumn + " ) " +
                        "VALUES ( '" + word1 + "' , '1' , 'SYSTEM' , " + System.currentTimeMillis() + " )"
            )
            setDefaultStoreId(1)
        }
        mCursor.close()
    }
}
