package ir.zallemex.supermarket.setting

import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.view.View
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupTest {

    @Test
    fun aZipBackupExportedFromSettingsBringsTheDataBack() {
        val s = openSettings()
        grantStorage()
        val kept = addRow("person", "name" to "Kept")

        s.findViewById<View>(R.id.lytExport).performClick()
        Ui.idle()
        val backup = File(G.backupDir).listFiles()!!.single { it.name.endsWith(".smx") }

        val later = addRow("person", "name" to "Later")
        s.findViewById<View>(R.id.lytImport).performClick()
        pick(s, backup)

        assertTrue(Person.hasPerson(kept))
        assertFalse(Person.hasPerson(later))
    }

    @Test
    fun theOldVersionsDatabaseOfThisAccountIsImported() {
        val s = openSettings()
        grantStorage()
        // The system knows this app's uid, as a phone does when it checks all-files access.
        shadowOf(s.packageManager).setPackagesForUid(android.os.Process.myUid(), s.packageName)
        shadowOf(s.packageManager).setPackagesForUid(s.applicationInfo.uid, s.packageName)
        val dir = File(Environment.getExternalStorageDirectory(), "SuperMarket/DB")
        dir.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(File(dir, "db.sqlite"), null).apply {
            execSQL("CREATE TABLE option (option_key TEXT, option_value TEXT)")
            execSQL("INSERT INTO option VALUES ('accountUserName', 'Quest')")
            execSQL("CREATE TABLE customer (customer_id INTEGER, name TEXT, phone TEXT, address TEXT, code_post TEXT, info TEXT, insert_by_user TEXT, modify_by_user TEXT, in5ert_date TEXT, last_edit_date TEXT, buy REAL, pay REAL, offs REAL, connect_to_seller INTEGER, remove INTEGER)")
            execSQL("INSERT INTO customer VALUES (501, 'Old Ali', '0912', 'Tehran', '', '', 'Quest', 'Quest', '1', '1', 500, 300, 50, 0, 0)")
            execSQL("CREATE TABLE seller (seller_id INTEGER, name TEXT, phone TEXT, address TEXT, info TEXT, insert_by_user TEXT, modify_by_user TEXT, in5ert_date TEXT, last_edit_date TEXT, buy REAL, pay REAL, offs REAL, remove INTEGER)")
            execSQL("CREATE TABLE product (product_id INTEGER, name TEXT, buy_price REAL, sell_price REAL, bar_code TEXT, product_code TEXT, info TEXT, unit TEXT, inventory_alert TEXT, expiry_date_alert_count TEXT, insert_by_user TEXT, modify_by_user TEXT, in5ert_date TEXT, last_edit_date TEXT, input REAL, output REAL, remove INTEGER)")
            execSQL("INSERT INTO product VALUES (601, 'Old Tea', 80, 100, '', '', '', 'box', '', '', 'Quest', 'Quest', '1', '1', 12, 5, 0)")
            execSQL("CREATE TABLE fund_acc (fund_acc_id INTEGER, name TEXT, type TEXT, owner_name TEXT, account_number TEXT, card_number TEXT, shaba_number TEXT, bank_branch TEXT, info TEXT, insert_by_user TEXT, modify_by_user TEXT, in5ert_date TEXT, last_edit_date TEXT, deposit REAL, withdrawal REAL, remove INTEGER)")
            execSQL("CREATE TABLE cheque (cheque_id INTEGER, fund_acc_id INTEGER, is_passed INTEGER, bank_name TEXT, cheque_number TEXT, received_date TEXT, due_date TEXT, cheque_price REAL, info TEXT, insert_by_user TEXT, modify_by_user TEXT, in5ert_date TEXT, last_edit_date TEXT, type INTEGER, seller_id INTEGER, customer_id INTEGER, remove INTEGER)")
            close()
        }

        s.findViewById<View>(R.id.transfer_previos_version).performClick()
        Ui.idle()

        assertEquals("Old Ali", Person.getName(501))
        assertEquals("Old Tea", Product.getName(601))
        assertEquals(100.0, Product.getSellPrice(601), 0.001)
    }
}
