/*
 * Sets up the app's on-device SQLite database for a logged-in user and offers small schema and
 * query helpers around it. initialize creates the app directories, opens the database into
 * G.database, brings every table's columns in line through BaseTable.tableHelper, indexes each
 * table's id column, then seeds defaults and clears temporary rows. All other helpers query
 * G.database, so they depend on initialize having run first. checkDatabase reruns that setup and
 * then compares the stored setting user_name with the logged-in user.
 */
package tools.DB

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.back_from_buy_sale.BackFromBuySell
import ir.zallemex.supermarket.cheque.Cheque
import ir.zallemex.supermarket.cost.CostTable
import ir.zallemex.supermarket.cost.group.CostGroupTable
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.invoice.utils.PreInvoiceTable
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository as BuySellTable
import ir.zallemex.supermarket.person.group.PersonGroupTable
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
import fundacc.FundAccTable
import inventory.InventoryRepository
import tools.AppUtils
import tools.CursorHelper as CursorJsonExtensions
import tools.SettingTable
import tools.UserSession
import tools.activity.login.Login
import java.io.File
import java.io.FileOutputStream

object DatabaseManager {
    /**
     * Table, column and type are pasted straight into ALTER TABLE, so SQLite errors such as an
     * existing column surface as exceptions from execSQL. hasColumn can be used beforehand to
     * check.
     */
    fun addColumn(tableName: String, columnName: String, columnType: String) =
        G.database.execSQL("ALTER TABLE $tableName ADD COLUMN $columnName $columnType")

    fun initialize(context: Context) {

        // When nobody is logged in, nothing is created and G.database is not touched.
        if (!Login.isLoggedIn) {
            return
        }

        //check for all directory
        val app = G
        // mkdirs returns true only when it actually created dbDir, so sync.initialize runs only
        // when the database directory did not exist yet.
        val result = File(app.dbDir).mkdirs() // make dirs

        if (result) {
            //start sync database
            app.sync.initialize()
        }

        File(app.usersDir).mkdirs()
        File(app.tempDir).mkdirs()
        File(app.docDir).mkdirs()
        File(app.imageDir).mkdirs()
        File(app.dbDir).mkdirs()

        // Opening and closing once creates the file if it is absent before the helper opens it.
        // The path is plain concatenation, so dbDir is expected to end with a separator.
        SQLiteDatabase.openOrCreateDatabase(app.dbDir + "db.sqlite", null).close()
        // Every later statement in this object, and every helper, goes through this writable
        // handle stored in G.
        app.database = AppDatabaseHelper(context, "db.sqlite", app.dbDir, 1).writableDatabase

        // ═══ Create tables ═══
        val th = BaseTable.tableHelper
        // Tables must exist before the index statements below, since CREATE INDEX fails on a
        // missing table. The names here must match those used in those statements and in
        // getTableNames.
        th.createOrUpdateTable("person", Person.columns)
        th.createOrUpdateTable("buy_sell", BuySellTable.columns)
        th.createOrUpdateTable("pay_recive", PayReciveTable.columns)
        th.createOrUpdateTable("product", Product.columns)
        th.createOrUpdateTable("in_out", InOutTable.columns)
        th.createOrUpdateTable("store", StoreTable.columns)
        th.createOrUpdateTable("sku", SkuManager.columns)
        th.createOrUpdateTable("inventory", InventoryRepository.columns)
        th.createOrUpdateTable("sku_attribute", SkuAttributeTable.columns)
        th.createOrUpdateTable("sku_value", SkuValueTable.columns)
        th.createOrUpdateTable("product_category", ProductCategoryStore.schemaColumns())
        th.createOrUpdateTable("cheque", Cheque.columns)
        th.createOrUpdateTable("pre_invoice", PreInvoiceTable.columns)
        th.createOrUpdateTable("cost", CostTable.columns)
        th.createOrUpdateTable("cost_group", CostGroupTable.columns)
        th.createOrUpdateTable("fund_acc", FundAccTable.columns)
        th.createOrUpdateTable("deposit", DepositTable.columns)
        th.createOrUpdateTable("withdrawal", WithdrawalTable.columns)
        th.createOrUpdateTable("back_buy_sell", BackFromBuySell.columns)
        th.createOrUpdateTable("setting", SettingTable.columns)
        th.createOrUpdateTable("extraDate", ExtraDateTable.columns)
        th.createOrUpdateTable("service", ServiceTable.columns)
        th.createOrUpdateTable("invoice_cost", InvoiceCostDb.columns)
        th.createOrUpdateTable("person_group", PersonGroupTable.columns)

        // ═══ Indexes ═══
        app.database.execSQL("CREATE INDEX IF NOT EXISTS person_id ON person (person_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS buy_sell_id ON buy_sell (buy_sell_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS pay_recive_id ON pay_recive (pay_recive_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS product_id ON product (product_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS in_out_id ON in_out (in_out_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS store_id ON store (store_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS sku_id ON sku (sku_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS inventory_id ON inventory (inventory_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS sku_attribute_id ON sku_attribute (sku_attribute_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS sku_value_id ON sku_value (sku_value_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS product_category_id ON product_category (product_category_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS cheque_id ON cheque (cheque_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS pre_invoice_id ON pre_invoice (pre_invoice_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS cost_id ON cost (cost_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS fund_acc_id ON fund_acc (fund_acc_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS deposit_id ON deposit (deposit_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS withdrawal_id ON withdrawal (withdrawal_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS back_buy_sell_id ON back_buy_sell (back_buy_sell_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS setting_id ON setting (setting_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS data_id ON extraDate (data_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS service_id ON service (service_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS invoice_cost_id ON invoice_cost (invoice_cost_id)")

        // ═══ Seed default data ═══
        StoreTable.insertDefaultStore()
        FundAccTable.insertDefaults()
        // Runs after the tables exist because it deletes from pay_recive and cheque.
        deleteTempRecords()
        SkuAttributeTable.seedDefaultColor()
        PersonGroupTable.insertDefaults()
    }

    /**
     * The context is used only for the permission check; without permission the method returns
     * without writing anything.
     */
    fun createNoMediaFile(context: Context, url: String) {
        if (!AppUtils.hasStoragePermission(context)) {
            return
        }

        // Write .nomedia file for hiding app media files from Android Media App
        try {
            // Opening the stream creates an empty file or truncates an existing one, and use
            // closes it at once. Failures such as a missing directory are swallowed.
            FileOutputStream("$url/.nomedia").use { }
        } catch (e: Exception) {
            return
        }
    }


    //--------------------------------------------------------------------------
    fun hasColumn(inTable: String, columnName: String?): Boolean {
        var cursor: Cursor? = null
        try {
            // LIMIT 0 returns no rows, but the cursor still carries the column names.
            // getColumnIndex gives -1 when the name is absent. A missing table throws and ends up
            // as false.
            cursor = G.database.rawQuery("SELECT * FROM $inTable LIMIT 0", null)
            return cursor.getColumnIndex(columnName) != -1
        } catch (e: Exception) {
            return false
        } finally {
            cursor?.close()
        }
    }

    //---------------------------------------------------------------------------------------
    fun getLastId(table: String): Long {
        // 1 is returned when the table has no rows.
        var s = 1L;
        val sql =
            "SELECT ${table}_id FROM $table ORDER BY id DESC LIMIT 1;" // last record (not row)
        // The result is the <table>_id of the row with the highest id, not the largest <table>_id.
        // For example, "cost" runs SELECT cost_id FROM cost ORDER BY id DESC LIMIT 1. The table
        // needs both columns or rawQuery throws.
        val cursor = G.database.rawQuery(sql, null)
        // With at most one row, this loop acts as a single if: it reads the row once and breaks.
        while (cursor.moveToLast()) {
            s = CursorJsonExtensions.getLongOrZero(cursor, "${table}_id") //lastId
            break
        }
        cursor.close()
        return s
    }


    //-----------------------------------------------------------------------------------------

    fun tableExists(tableName: String): Boolean {
        val sql =
            "select DISTINCT tbl_name from sqlite_master where tbl_name = ?"
        // The name is bound as a parameter rather than pasted into the SQL.
        with(G.database.rawQuery(sql, arrayOf(tableName))) {
            if (count > 0) {
                close()
                return true
            } else {
                close()
                return false
            }
        }
    }

    fun deleteTempRecords() {
        val app = G
        // Rows whose info column holds the current user id, compared as text, are treated as
        // temporary. They are removed on each initialize.
        app.database.execSQL("Delete From pay_recive WHERE ${PayReciveTable.infoColumn} = '${UserSession.userId}'")
        app.database.execSQL("Delete From cheque WHERE ${Cheque.infoColumn} = '${UserSession.userId}'")
    }

    /**
     * A fresh array is built on every call, so callers may modify it. It lists a subset of the
     * tables created in initialize: inventory, setting and extraDate are not in it.
     */
    fun getTableNames(): Array<String> = arrayOf(
        "person",             // 1
        "buy_sell",           // 2
        "product",            // 3
        "pay_recive",         // 4
        "in_out",             // 5
        "product_category",   // 6
        "store",              // 7
        "cost",               // 8
        "cost_group",         // 9
        "fund_acc",           // 10
        "cheque",             // 11
        "deposit",            // 12
        "withdrawal",         // 13
        "pre_invoice",        // 14
        "back_buy_sell",      // 15
        "service",            // 16
        "invoice_cost",       // 17
        "sku",                // 18
        "sku_attribute",      // 19
        "sku_value",          // 20
        "person_group"        // 21
    )


    /**
     * On the JVM, this property's getter would also be named getTableNames and clash with the
     * function above, so it is renamed.
     */
    @get:JvmName("tableNamesValue")
    val tableNames: Array<String> get() = getTableNames()
    fun lastId(table: String): Long = getLastId(table)

    /**
     * Creates what is missing of the tables and columns again, as on start. False when the
     * database belongs to another account: its setting user_name is not the logged-in user.
     */
    fun checkDatabase(context: Context): Boolean {
        // initialize runs first so the setting table exists before it is read. A missing user_name
        // comes back as the given default and counts as a match.
        initialize(context)
        val owner = SettingTable.getStringOr("user_name", "")
        return owner.isEmpty() || owner == Login.getUserName()
    }
}
