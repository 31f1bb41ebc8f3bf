/*
 * Copies records from an older on-device SQLite database into the current app tables, once network
 * access, storage permission and ownership by the logged-in user have been confirmed.
 * findUserDatabase finds and opens the legacy file, trying a shared folder and then a per-user
 * folder, and keeps the first one whose stored accountUserName equals the login name. importData
 * then reads customers, sellers, products, fund accounts and cheques, in that order. Legacy rows
 * whose id already exists in the target are skipped; each new row may get an opening-balance entry
 * and a copied image. The customer pass must run before the seller pass, because it collects the
 * seller ids that set each seller's person_group.
 */
package migration

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import app.adin.supermarket.R

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.InOutTable
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.store.StoreTable
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.cheque.Cheque

import java.io.File

import kotlin.Pair
import kotlin.math.abs

import fundacc.FundAccTable

import tools.DB.AppDatabaseHelper
import tools.DB.BaseTable
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.PopUps
import tools.UserSession
import tools.activity.login.Login
import tools.AppUtils
import tools.CursorHelper.Companion.getDouble
import tools.CursorHelper.Companion.getIntOrZero
import tools.CursorHelper.Companion.getLongOrZero
import tools.CursorHelper.Companion.getString

/**
 * Stateless apart from the path fields below, so its methods can be called from anywhere;
 * importData is the entry point and uses the other public methods in the order findUserDatabase,
 * openDatabase, readAccountUserName.
 */
object LegacyDbImporter {
    /**
     * The paths are built once, when the object is first used, from the external storage root.
     * Each ends with a slash because openDatabase appends the file name directly.
     */
    private var storageRoot = "${Environment.getExternalStorageDirectory().absolutePath}"
    private val superMarketDir = "$storageRoot/SuperMarket/"
    private val userDir = "$storageRoot/SuperMarket/user/"
    private val dbDir = "${superMarketDir}DB/"

    /**
     * Opens the system screen for all-files access for this package. It is only reached from the
     * popup callback in hasStoragePermission.
     */
    private fun openAllFilesSettings(activity: Activity) {
        val intent = Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.fromParts("package", activity.packageName, null)
        )
        // NEW_TASK lets the settings screen open as its own task, separate from the calling
        // activity's stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    private fun showProcessFinished() {
        AppUtils.showStringResToast(R.string.process_finish_desc)
    }

    // Find User DB
    fun findUserDatabase(activity: Activity): Pair<SQLiteDatabase?, String>? {
        // Returns null before touching storage when there is no network. importData treats null as
        // "nothing to do" and returns without any message.
        if (!AppUtils.hasNetworkAccess(activity)) return null
        // Storage permission is required to read the legacy database
        if (!hasStoragePermission(activity)) return null

        // The login name is the ownership key. A legacy database is accepted only if its option
        // table holds exactly this string as accountUserName.
        val userName = Login.getUserName()

        // The shared location is checked first, so when both the shared and the per-user databases
        // belong to this user, the shared one wins.
        val resultDb = openDatabase(dbDir)
        if (resultDb != null) {
            val dbUserName = readAccountUserName(resultDb)
            if (userName == dbUserName) {
                // The second value is the folder above DB/, not the DB folder itself. importData
                // builds the customer, seller, inventory, fund and cheque image paths from it.
                return Pair(resultDb, superMarketDir)
            }
            // A database owned by another account is closed here before the per-user folder is
            // tried, so only the returned connection stays open.
            resultDb.close()
        }

        // The per-user layout nests the login name as a folder, for example
        // user/<name>/DB/db.sqlite. An empty login name still gives a valid path, but it has to
        // match an empty stored name to succeed.
        val resultUserDb = openDatabase("$userDir$userName/DB/")
        if (resultUserDb != null) {
            val dbUserName = readAccountUserName(resultUserDb)
            if (userName == dbUserName) {
                return Pair(resultUserDb, "$userDir$userName/")
            }
            resultUserDb.close()
        }

        // Reached when neither file exists or neither stored name matches. Every non-null return
        // carries a non-null database.
        return null
    }

    /**
     * The address must end with a path separator, because the file name is appended without one.
     * For example, ".../SuperMarket/DB/" is checked as ".../SuperMarket/DB/db.sqlite".
     */
    fun openDatabase(address: String): SQLiteDatabase? {
        // Checking the file first means that a missing legacy database gives null instead of a
        // handle from the helper.
        if (!File(address + "db.sqlite").exists())
            return null
        val db = AppDatabaseHelper(
            G.getContext(),
            "db.sqlite",
            address,
            1
        ).readableDatabase
        return db
    }

    /**
     * Reads the account name stored in the legacy option table. Only the first matching row is
     * used, and the result is an empty string when the key is absent.
     */
    fun readAccountUserName(db: SQLiteDatabase): String {
        val query = "select * from option where option_key = 'accountUserName'"
        val cursor = db.rawQuery(query, null)
        var result = ""
        // moveToFirst returns false on an empty result, so the empty default is returned.
        if (cursor.moveToFirst()) {
            result = AppUtils.getCursorValueAsString(cursor, "option_value")
        }
        cursor.close()
        return result
    }

    /**
     * Returns false after asking the user when the app lacks all-files access, because the legacy
     * database sits in shared external storage outside the app's own folders.
     */
    fun hasStoragePermission(activity: Activity): Boolean {
        // On API levels below R this method grants without any check and returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                // The popup only explains the need. The permission screen opens when the user
                // confirms, and this call returns false at once, so the import has to be started
                // again after access is granted.
                PopUps.showPopUpWithDefaults(
                    activity,
                    "نیاز به دسترسی",
                    "اپلیکیشن برای خواندن دیتابیس نیاز به دسترسی حافظه دارد. لطفا در منوی بعد این دسترسی را تایید نمایید.",
                    "باشه"
                ) {
                    openAllFilesSettings(activity)
                }
                return false
            }
        }
        return true
    }

    /**
     * Runs the whole import in a fixed order and closes the legacy database at the end. A rerun is
     * mostly harmless, because each pass skips ids that DB.exists already reports, together with
     * that row's balance entry and image.
     */
    fun importData(activity: Activity) {
        val dbData = findUserDatabase(activity) ?: return // No permission or no matching database

        val vazDb = dbData.first
        if (vazDb == null) {
            AppUtils.showMessage("اطلاعاتی یافت نشد. کد ۲")
            return
        }
        // This local dbDir shadows the object's field. It is the folder returned by
        // findUserDatabase, used only as the base for legacy image files.
        val dbDir = dbData.second

        val userName = Login.getUserName()
        // Collects the connect_to_seller values of customers. The seller pass reads it to give
        // those sellers both groups.
        val bedkar_ha = ArrayList<Long>()
        var query = "SELECT * FROM customer WHERE remove = 0"
        var cursor = vazDb.rawQuery(query, null)
        while (cursor.moveToNext()) {
            // A customer linked to a seller is not imported as its own person. Its seller row is
            // imported later with person_group "1#2#" instead of "2#".
            if (cursor.getLongOrZero("connect_to_seller") > 0) {
                bedkar_ha.add(cursor.getLongOrZero("connect_to_seller"))
                continue
            }
            // Customers and sellers share the person_id space. A seller whose seller_id equals an
            // imported customer_id is therefore skipped in the next pass.
            if (DB.exists(
                    "person",
                    arrayListOf(KeyValuePair("person_id", "" + cursor.getLongOrZero("customer_id")))
                )
            ) {
                continue
            }
            // Legacy authors and timestamps are kept as they are. The "1#" group marks the person
            // as a customer, and the spelling in5ert_date is the legacy column name.
            val itemPairs = arrayListOf(
                KeyValuePair("person_id", cursor.getString("customer_id")),
                KeyValuePair("name", cursor.getString("name")),
                KeyValuePair("phone", cursor.getString("phone")),
                KeyValuePair("address", cursor.getString("address")),
                KeyValuePair("postal_code", cursor.getString("code_post")),
                KeyValuePair(Person.instance.infoColumn, cursor.getString("info")),
                KeyValuePair("person_group", "1#"),
                KeyValuePair(Person.instance.insertByUserColumn, cursor.getString("insert_by_user")),
                KeyValuePair(Person.instance.updateByUserColumn, cursor.getString("modify_by_user")),
                KeyValuePair(Person.instance.sendToServerColumn, "1"),
                KeyValuePair(Person.instance.insertTimeColumn, cursor.getString("in5ert_date")),
                KeyValuePair(Person.instance.updateTimeColumn, cursor.getString("last_edit_date"))
            )
            DB.insert("person", itemPairs, true)

            // Net balance from the legacy totals. For example, buy 500, pay 300 and offs 50 give
            // 150, and a zero result writes no pay_recive row.
            val previous_debt =
                cursor.getDouble("buy") - cursor.getDouble("pay") - cursor.getDouble("offs")
            if (previous_debt != 0.0) {
                val itemPairs = arrayListOf<KeyValuePair>(
                    KeyValuePair("amount", "" + abs(previous_debt)),
                    KeyValuePair(PayReciveTable.instance.infoColumn, activity.getString(R.string.previos_debt)),
                    KeyValuePair(PayReciveTable.instance.dateTimeColumn, AppUtils.getDateTimeString()),
                    KeyValuePair(PayReciveTable.instance.insertByUserColumn, userName),
                    KeyValuePair(PayReciveTable.instance.updateByUserColumn, userName)
                )
                // A positive customer balance is stored as the user paying the customer, with
                // amount 150 in the example above. For buy 100 and pay 250 the result is -150,
                // stored as the customer paying the user, with amount 150.
                if (previous_debt > 0) {
                    itemPairs.add(KeyValuePair("payer_id", "" + UserSession.userId))
                    itemPairs.add(KeyValuePair("receiver_id", "" + cursor.getLongOrZero("customer_id")))
                    DB.insert(
                        "pay_recive",
                        itemPairs,
                        true
                    )
                } else if (previous_debt < 0) {
                    itemPairs.add(KeyValuePair("receiver_id", "" + UserSession.userId))
                    itemPairs.add(KeyValuePair("payer_id", "" + cursor.getLongOrZero("customer_id")))
                    DB.insert(
                        "pay_recive",
                        itemPairs,
                        true
                    )
                }
            }
            // Only the customer image copy catches and drops exceptions. In the later passes a
            // failing copy leaves importData, so the remaining passes and the close at the end do
            // not run.
            try {
                val mainImageArz = File(
                    "" + dbDir + "/customer/customer_" + cursor.getString("customer_id") + ".jpg"
                )
                if (mainImageArz.exists()) {
                    val mainImageJadid = File(G.getImageDir())
                    mainImageJadid.mkdirs()
                    val mainImageJadidTarget = File(
                        mainImageJadid,
                        "person_" + cursor.getString("customer_id") + ".jpg"
                    )
                    AppUtils.copyFile(mainImageArz, mainImageJadidTarget)
                }
            } catch (_: Exception) {

            }
        }
        cursor.close()

        // Sellers are read after customers so that bedkar_ha is already filled in.
        query = "SELECT * FROM seller WHERE remove = 0"
        cursor = vazDb.rawQuery(query, null)
        while (cursor.moveToNext()) {
            if (DB.exists(
                    "person",
                    arrayListOf(KeyValuePair("person_id", "" + cursor.getLongOrZero("seller_id")))
                )
            ) {
                continue
            }
            val itemPairs = arrayListOf(
                KeyValuePair("person_id", cursor.getString("seller_id")),
                KeyValuePair("name", cursor.getString("name")),
                KeyValuePair("phone", cursor.getString("phone")),
                KeyValuePair("address", cursor.getString("address")),
                KeyValuePair(Person.instance.infoColumn, cursor.getString("info")),
                KeyValuePair(Person.instance.insertByUserColumn, cursor.getString("insert_by_user")),
                KeyValuePair(Person.instance.updateByUserColumn, cursor.getString("modify_by_user")),
                KeyValuePair(Person.instance.sendToServerColumn, "1"),
                KeyValuePair(Person.instance.insertTimeColumn, cursor.getString("in5ert_date")),
                KeyValuePair(Person.instance.updateTimeColumn, cursor.getString("last_edit_date")),
            )
            // For example, if a customer had connect_to_seller 7, seller 7 is stored with "1#2#"
            // and is listed under both groups.
            if (bedkar_ha.contains(cursor.getLongOrZero("seller_id"))) {
                itemPairs.add(KeyValuePair("person_group", "1#2#"))
            } else {
                itemPairs.add(KeyValuePair("person_group", "2#"))
            }
            DB.insert("person", itemPairs, true)

            // Same formula as for customers, but the direction is mirrored below. For buy 200, pay
            // 50 and offs 0 the result is 150, and the seller becomes the payer with amount 150.
            val previous_debt =
                cursor.getDouble("buy") - cursor.getDouble("pay") - cursor.getDouble("offs")
            if (previous_debt != 0.0) {
                val itemPairs = arrayListOf<KeyValuePair>(
                    KeyValuePair("amount", "" + abs(previous_debt)),
                    KeyValuePair(PayReciveTable.instance.infoColumn, activity.getString(R.string.previos_debt)),
                    KeyValuePair(PayReciveTable.instance.dateTimeColumn, AppUtils.getDateTimeString()),
                    KeyValuePair(PayReciveTable.instance.insertByUserColumn, userName),
                    KeyValuePair(PayReciveTable.instance.updateByUserColumn, userName)
                )
                // A negative seller balance records the user as payer and the seller as receiver,
                // the opposite of the customer rule.
                if (previous_debt < 0) {
                    itemPairs.add(KeyValuePair("payer_id", "" + UserSession.userId))
                    itemPairs.add(KeyValuePair("receiver_id", cursor.getString("seller_id")))
                    DB.insert(
                        "pay_recive",
                        itemPairs,
                        true
                    )
                } else if (previous_debt > 0) {
                    itemPairs.add(KeyValuePair("receiver_id", "" + UserSession.userId))
                    itemPairs.add(KeyValuePair("payer_id", cursor.getString("seller_id")))
                    DB.insert(
                        "pay_recive",
                        itemPairs,
                        true
                    )
                }
            }
            // Seller images are renamed with the person_ prefix, so a seller and a customer with
            // the same id would use the same target file.
            val mainImageArz = File(
                "" + dbDir + "/seller/seller_" + cursor.getString("seller_id") + ".jpg"
            )
            if (mainImageArz.exists()) {
                val mainImageJadid = File(G.getImageDir())
                mainImageJadid.mkdirs()
                val mainImageJadidTarget = File(
                    mainImageJadid,
                    "person_" + cursor.getString("seller_id") + ".jpg"
                )
                AppUtils.copyFile(mainImageArz, mainImageJadidTarget)
            }
        }
        cursor.close()

        // Read once before the loop, so every opening-stock row goes to the same store.
        val defaultStore = StoreTable.instance.defaultStoreId
        query = "SELECT * FROM product WHERE remove = 0"
        cursor = vazDb.rawQuery(query, null)
        // Products are matched on product_id. An existing product skips its opening stock and
        // image as well.
        while (cursor.moveToNext()) {
            if (DB.exists(
                    "product",
                    arrayListOf(KeyValuePair("product_id", "" + cursor.getLongOrZero("product_id")))
                )
            ) {
                continue
            }
            val itemPairs = arrayListOf(
                KeyValuePair("product_id", cursor.getString("product_id")),
                KeyValuePair("name", cursor.getString("name")),
                KeyValuePair("buy_price", cursor.getString("buy_price")),
                KeyValuePair("sell_price", cursor.getString("sell_price")),
                KeyValuePair("bar_code", cursor.getString("bar_code")),
                KeyValuePair("product_code", cursor.getString("product_code")),
                KeyValuePair(Product.instance.infoColumn, cursor.getString("info")),
                KeyValuePair("unit", cursor.getString("unit")),
                KeyValuePair("min_inventory", cursor.getString("inventory_alert")),
                KeyValuePair("min_expire", cursor.getString("expiry_date_alert_count")),
                KeyValuePair(Product.instance.insertByUserColumn, cursor.getString("insert_by_user")),
                KeyValuePair(Product.instance.updateByUserColumn, cursor.getString("modify_by_user")),
                KeyValuePair(Product.instance.sendToServerColumn, "1"),
                KeyValuePair(Product.instance.insertTimeColumn, cursor.getString("in5ert_date")),
                KeyValuePair(Product.instance.updateTimeColumn, cursor.getString("last_edit_date")),
            )
            DB.insert("product", itemPairs, true)

            // Opening stock is the legacy input minus output. For example, input 40 and output 15
            // give 25, written as an input row of 25 priced at the legacy buy_price.
            val inventory = cursor.getDouble("input") - cursor.getDouble("output")
            if (inventory != 0.0) {
                val itemPairs = arrayListOf<KeyValuePair>(
                    KeyValuePair("product_id", "" + cursor.getLongOrZero("product_id")),
                    KeyValuePair(InOutTable.instance.infoColumn, activity.getString(R.string.first_inventory)),
                    KeyValuePair("store_id", "" + defaultStore),
                    KeyValuePair(InOutTable.instance.dateTimeColumn, AppUtils.getDateTimeString()),
                    KeyValuePair(InOutTable.instance.insertByUserColumn, userName),
                    KeyValuePair(InOutTable.instance.updateByUserColumn, userName)
                )
                // Only stock increases carry price and fee, both set to the legacy buy_price. A
                // negative stock, such as input 10 and output 12, is written as output 2 with no
                // price.
                if (inventory > 0) {
                    itemPairs.add(KeyValuePair("input", "" + abs(inventory)))
                    itemPairs.add(KeyValuePair("price", "" + cursor.getDouble("buy_price")))
                    itemPairs.add(KeyValuePair("fee", "" + cursor.getDouble("buy_price")))
                    DB.insert("in_out", itemPairs, true)
                } else if (inventory < 0) {
                    itemPairs.add(KeyValuePair("output", "" + abs(inventory)))
                    DB.insert("in_out", itemPairs, true)
                }
            }
            val mainImageArz = File(
                "" + dbDir + "/inventory/product_" + cursor.getString("product_id") + ".jpg"
            )
            if (mainImageArz.exists()) {
                val mainImageJadid = File(G.getImageDir())
                mainImageJadid.mkdirs()
                val mainImageJadidTarget = File(
                    mainImageJadid,
                    "product_" + cursor.getString("product_id") + ".jpg"
                )
                AppUtils.copyFile(mainImageArz, mainImageJadidTarget)
            }
        }
        cursor.close()

        // Fund accounts keep their legacy fund_acc_id, which the cheque pass later copies as a
        // reference.
        query = "SELECT * FROM fund_acc WHERE remove = 0"
        cursor = vazDb.rawQuery(query, null)
        while (cursor.moveToNext()) {
            if (DB.exists(
                    "fund_acc",
                    arrayListOf(KeyValuePair("fund_acc_id", "" + cursor.getLongOrZero("fund_acc_id")))
                )
            ) {
                continue
            }
            val itemPairs = arrayListOf(
                KeyValuePair("fund_acc_id", cursor.getString("fund_acc_id")),
                KeyValuePair("name", cursor.getString("name")),
                KeyValuePair("type", cursor.getString("type")),
                KeyValuePair("owner_name", cursor.getString("owner_name")),
                KeyValuePair("account_number", cursor.getString("account_number")),
                KeyValuePair("card_number", cursor.getString("card_number")),
                KeyValuePair("shaba_number", cursor.getString("shaba_number")),
                KeyValuePair("bank_branch", cursor.getString("bank_branch")),
                KeyValuePair(FundAccTable.instance.infoColumn, cursor.getString("info")),
                KeyValuePair(FundAccTable.instance.sendToServerColumn, "1"),
                KeyValuePair(FundAccTable.instance.insertByUserColumn, cursor.getString("insert_by_user")),
                KeyValuePair(FundAccTable.instance.updateByUserColumn, cursor.getString("modify_by_user")),
                KeyValuePair(FundAccTable.instance.insertTimeColumn, cursor.getString("in5ert_date")),
                KeyValuePair(FundAccTable.instance.updateTimeColumn, cursor.getString("last_edit_date"))
            )
            DB.insert("fund_acc", itemPairs, true)

            // Opening balance is deposits minus withdrawals. For example, deposit 1000 and
            // withdrawal 400 give a deposit row with price 600, and a negative result gives a
            // withdrawal row with its absolute value.
            val fund = cursor.getDouble("deposit") - cursor.getDouble("withdrawal")
            if (fund != 0.0) {
                val itemPairs = arrayListOf<KeyValuePair>()
                // The two branches write to different tables with different info strings,
                // first_balanc or fund_balance, and both store the absolute amount under price.
                if (fund > 0) {
                    itemPairs.add(KeyValuePair("fund_acc_id", "" + cursor.getLongOrZero("fund_acc_id")))
                    itemPairs.add(
                        KeyValuePair(DepositTable.instance.infoColumn, activity.getString(R.string.first_balanc))
                    )
                    itemPairs.add(
                        KeyValuePair(DepositTable.instance.dateTimeColumn, AppUtils.getDateTimeString())
                    )
                    itemPairs.add(KeyValuePair(DepositTable.instance.insertByUserColumn, userName))
                    itemPairs.add(KeyValuePair(DepositTable.instance.updateByUserColumn, userName))
                    itemPairs.add(KeyValuePair("price", "" + abs(fund)))
                    DB.insert("deposit", itemPairs, true)
                } else if (fund < 0) {
                    itemPairs.add(KeyValuePair("fund_acc_id", "" + cursor.getLongOrZero("fund_acc_id")))
                    itemPairs.add(
                        KeyValuePair(WithdrawalTable.instance.infoColumn, activity.getString(R.string.fund_balance))
                    )
                    itemPairs.add(
                        KeyValuePair(WithdrawalTable.instance.dateTimeColumn, AppUtils.getDateTimeString())
                    )
                    itemPairs.add(KeyValuePair(WithdrawalTable.instance.insertByUserColumn, userName))
                    itemPairs.add(KeyValuePair(WithdrawalTable.instance.updateByUserColumn, userName))
                    itemPairs.add(KeyValuePair("price", "" + abs(fund)))
                    DB.insert("withdrawal", itemPairs, true)
                }
            }
            val mainImageArz = File(
                "" + dbDir + "/fund/fund_acc_" + cursor.getString("fund_acc_id") + ".jpg"
            )
            if (mainImageArz.exists()) {
                val mainImageJadid = File(G.getImageDir())
                mainImageJadid.mkdirs()
                val mainImageJadidTarget = File(
                    mainImageJadid,
                    "fund_acc_" + cursor.getString("fund_acc_id") + ".jpg"
                )
                AppUtils.copyFile(mainImageArz, mainImageJadidTarget)
            }
        }
        cursor.close()

        // Cheques are read last, after the persons and fund accounts whose ids they copy.
        query = "SELECT * FROM cheque WHERE remove = 0"
        cursor = vazDb.rawQuery(query, null)
        while (cursor.moveToNext()) {
            if (DB.exists(
                    "cheque",
                    arrayListOf(KeyValuePair("cheque_id", "" + cursor.getLongOrZero("cheque_id")))
                )
            ) {
                continue
            }
            // The legacy received_date becomes the cheque's date-time, and cheque_price becomes
            // amount.
            val itemPairs = arrayListOf<KeyValuePair>(
                KeyValuePair("cheque_id", cursor.getString("cheque_id")),
                KeyValuePair("fund_acc_id", cursor.getString("fund_acc_id")),
                KeyValuePair("is_passed", cursor.getString("is_passed")),
                KeyValuePair("bank_name", cursor.getString("bank_name")),
                KeyValuePair("cheque_number", cursor.getString("cheque_number")),
                KeyValuePair(Cheque.instance.dateTimeColumn, cursor.getString("received_date")),
                KeyValuePair("due_date", cursor.getString("due_date")),
                KeyValuePair("amount", cursor.getString("cheque_price")),
                KeyValuePair(Cheque.instance.infoColumn, cursor.getString("info")),
                KeyValuePair(Cheque.instance.insertByUserColumn, cursor.getString("insert_by_user")),
                KeyValuePair(Cheque.instance.updateByUserColumn, cursor.getString("modify_by_user")),
                KeyValuePair(Cheque.instance.insertTimeColumn, cursor.getString("in5ert_date")),
                KeyValuePair(Cheque.instance.updateTimeColumn, cursor.getString("last_edit_date"))
            )
            // Type 2 is stored as a cheque the user gives to the seller. Any other type, including
            // a missing value read as zero, is stored as one received from the customer.
            if (cursor.getIntOrZero("type") == 2) {
                itemPairs.add(KeyValuePair("payer_id", "" + UserSession.userId))
                itemPairs.add(KeyValuePair("receiver_id", cursor.getString("seller_id")))
            } else {
                // A received cheque with a seller id is stored with that seller as transfer_to_id,
                // while the customer stays the payer.
                if (cursor.getLongOrZero("seller_id") > 0) {
                    itemPairs.add(KeyValuePair("transfer_to_id", cursor.getLongOrZero("seller_id").toString()))
                }
                itemPairs.add(KeyValuePair("receiver_id", "" + UserSession.userId))
                itemPairs.add(KeyValuePair("payer_id", cursor.getString("customer_id")))
            }
            DB.insert("cheque", itemPairs, true)

            val mainImageArz = File(
                "" + dbDir + "/cheque/cheque_" + cursor.getString("cheque_id") + ".jpg"
            )
            if (mainImageArz.exists()) {
                val mainImageJadid = File(G.getImageDir())
                mainImageJadid.mkdirs()
                val mainImageJadidTarget = File(
                    mainImageJadid,
                    "cheque_" + cursor.getString("cheque_id") + ".jpg"
                )
                AppUtils.copyFile(mainImageArz, mainImageJadidTarget)
            }
        }
        cursor.close()

        // BaseTable.refreshTables is called once after all passes, not after each insert.
        BaseTable.refreshTables()
        // The toast is posted to the UI thread, so importData can be run from a worker thread and
        // still show it.
        activity.runOnUiThread {
            showProcessFinished()
        }
        // The legacy connection returned by findUserDatabase is closed here, after the success
        // toast has been posted.
        vazDb.close()
    }
}
