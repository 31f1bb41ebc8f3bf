/*
 * Covers importing persons and products from .xls files and exporting report rows to .xls through
 * the real screens, pickers and popups. The top-level helpers are shared with the package's other
 * tests. They make storage usable and permitted, answer a file picker with a given file, write
 * input workbooks with Apache POI and poll while background work finishes. Imports follow a fixed
 * order: open the import screen, press the bottom card to start the picker, answer it, then press
 * the card twice. Exports open the column popup, untick columns, then press the .xls button and
 * wait for the success text.
 */
package ir.zallemex.supermarket.setting

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import app.adin.supermarket.R
import com.rey.material.widget.CheckBox
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.Ui.click
import ir.zallemex.supermarket.Ui.follow
import ir.zallemex.supermarket.Ui.latestDialog
import ir.zallemex.supermarket.Ui.viewWithText
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.activity.ActivityRoot
import tools.excel.xls.ExcelExporter
import tools.excel.xls.ExcelRow
import java.io.File
import java.io.FileInputStream

/** The phone has its storage mounted and the user allows access when the app asks. */
fun grantStorage() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    ShadowEnvironment.addExternalDir("external")
    // All three storage permissions are granted up front, so no permission request interrupts the
    // flow being tested.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.MANAGE_EXTERNAL_STORAGE
    )
}

/** Plays the file picker: answers the screen's last started picker with the file. */
fun pick(activity: Activity, file: File) {
    // The file picker must already have been started on this activity; if nothing was started for
    // a result, request is null and the next line throws.
    val request = shadowOf(activity).nextStartedActivityForResult
    // Replying with the request's own intent lets the screen match the result to its picker; the
    // chosen file arrives as a file: Uri in the result's data.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    Ui.idle()
}

/** Writes an .xls file whose rows hold the given cells (numbers as numeric cells). */
fun xls(name: String, vararg rows: List<Any>): File {
    val file = File(RuntimeEnvironment.getApplication().cacheDir, name)
    val workbook = HSSFWorkbook()
    val sheet = workbook.createSheet("Sheet1")
    rows.forEachIndexed { r, cells ->
        val row = sheet.createRow(r)
        // Numbers become numeric cells holding doubles (1500 is read back as 1500.0), and
        // everything else becomes a text cell, so a phone passed as a string keeps its leading
        // zero.
        cells.forEachIndexed { c, v -> if (v is Number) row.createCell(c).setCellValue(v.toDouble()) else row.createCell(c).setCellValue(v.toString()) }
    }
    file.outputStream().use { workbook.write(it) }
    return file
}

/** Lets the app's background work finish until the condition holds (at most 30 s). */
fun waitUntil(condition: () -> Boolean) {
    // 150 rounds of a 200 ms sleep plus one idle step add up to about 30 s of sleeping before
    // giving up.
    for (i in 0 until 150) {
        if (condition()) return
        Thread.sleep(200)
        Ui.idle(1)
    }
    // The condition is checked once more after the last round, and the failure carries the message
    // timed out.
    assertTrue("timed out", condition())
}

/**
 * The tests pass the header row first, then one ExcelRow per data row, with cells in column order.
 */
fun excelRow(vararg cells: String) = ExcelRow().apply { this.cells.addAll(cells) }

@RunWith(RobolectricTestRunner::class)
class ExcelTest {

    @Test
    fun personsComeInFromThePickedXlsFileWithTheirDebt() {
        val s = openSettings()
        grantStorage()
        Ui.tap(s.findViewById<View>(R.id.lytImportCustomerExcel))
        // Pressing the bottom card before a file is chosen starts the picker that pick answers.
        val screen = follow(s) as ActivityRoot

        screen.bottomView.cardView.performClick()
        // The name, the debt 1500 and the phone are the cells checked below; the debt goes in as a
        // numeric cell, which is why the stored amount reads 1500.0.
        pick(screen, xls("persons.xls", listOf("Ali", 1500, "09121234567", "Tehran", "1234")))
        screen.bottomView.cardView.performClick() // the first press only warns
        screen.bottomView.cardView.performClick()
        Ui.idle()

        val id = Person.getNextId()
        assertEquals("Ali", Person.getName(id))
        assertEquals("09121234567", Person.getPhone(id))
        // The imported debt is stored as a pay_recive row addressed to the new person.
        assertTrue(DB.exists("pay_recive", arrayListOf(KeyValuePair("receiver_id", "$id"), KeyValuePair("amount", "1500.0"))))
    }

    @Test
    fun productsComeInFromThePickedXlsFileWithTheirStock() {
        val s = openSettings()
        grantStorage()
        Ui.tap(s.findViewById<View>(R.id.lytImportProdductExcel))
        val screen = follow(s) as ActivityRoot

        screen.bottomView.cardView.performClick()
        // Only the name Tea, the sell price 1000 and the last cell, 12, are checked; the cells in
        // between fill the columns that lie between them.
        pick(screen, xls("products.xls", listOf("Tea", "T1", "626001", "box", "", 0, 800, 0, 1000, 0, 0, 0, 12)))
        latestDialog().dismiss() // the expiry date type popup
        screen.bottomView.cardView.performClick() // the first press only warns
        screen.bottomView.cardView.performClick()
        Ui.idle()

        val id = Product.getNextProductId()
        assertEquals("Tea", Product.getName(id))
        assertEquals(1000.0, Product.getSellPrice(id), 0.001)
        // The last cell, 12, becomes the product's opening stock as an in_out row with input 12.0.
        assertTrue(DB.exists("in_out", arrayListOf(KeyValuePair("product_id", "$id"), KeyValuePair("input", "12.0"))))
    }

    @Test
    fun aReportsRowsExportToExcelWithTheChosenColumns() {
        val s = openSettings()
        grantStorage()
        val rows = arrayListOf(excelRow("Name", "Debt"), excelRow("Ali", "1500"), excelRow("Reza", "20"))

        // As the reports call it: the column popup, one column unticked, then the .xls button.
        ExcelExporter.showColumnSelectionDialog(s, rows, "excel_test", null)
        val columns = latestDialog()
        (viewWithText(columns.window!!.decorView, "Debt") as CheckBox).isChecked = false
        click(columns, s.getString(R.string.xls_file))
        waitUntil { viewWithText(latestDialog().window!!.decorView, s.getString(R.string.save_file_sucsesful)) != null }
        // The exporter is expected to save the file under the name passed to the popup with .xls
        // added.
        val sheet = HSSFWorkbook(FileInputStream(G.docDir + "excel_test.xls")).getSheetAt(0)
        assertEquals("Ali", sheet.getRow(1).getCell(0).stringCellValue)
        // POI's lastCellNum is one past the last cell index, so 1 means only column 0 was written:
        // the unticked Debt column is gone.
        assertEquals(1, sheet.getRow(0).lastCellNum.toInt())

    }

    @Test
    fun aPhoneKeepsItsLeadingZeroInTheReportsExport() {
        Ui.guest()
        grantStorage()
        val ali = DB.generateId("person")
        DB.insert("person", arrayListOf(KeyValuePair("person_id", "$ali"), KeyValuePair("name", "Ali"), KeyValuePair("phone", "09121234567")), true)
        // One sale with Ali as buyer gives the sells report a row that carries his phone.
        DB.insert("buy_sell", arrayListOf(KeyValuePair("amount", "500"), KeyValuePair("buyer_id", "$ali"), KeyValuePair("seller_id", "-1")), true)
        val home = Ui.start(ActivityListPerson::class.java)
        home.findViewById<View>(R.id.lytReport).performClick()
        // The report is built through a controller rather than started, so the test can pause and
        // resume it later.
        val controller = Robolectric.buildActivity(ActivityReportRoot::class.java, Ui.nextIntent(home)).setup()
        val report = controller.get()
        report.btnCalculate.performClick()
        waitUntil { report.lytAll.childCount > 0 }

        // The sells row's export: the details screen fills the rows, the overview offers the columns.
        (viewWithText(report.lytAll, report.getString(R.string.sum_sell))!!.parent as View).findViewById<View>(R.id.txtExport).performClick()
        click(latestDialog(), report.getString(R.string.excel))
        val exporter = follow(report)
        // The details screen finishes by itself once it has filled the rows.
        waitUntil { exporter.isFinishing }
        // Pausing and resuming the report lets it take up the returned rows, after which the
        // column popup is the latest dialog.
        controller.pause().resume()
        click(latestDialog(), report.getString(R.string.xls_file))
        waitUntil { viewWithText(latestDialog().window!!.decorView, report.getString(R.string.save_file_sucsesful)) != null }
        // The test does not set this export's file name, so it reads the newest .xls in the
        // folder.
        val file = File(G.docDir).listFiles()!!.filter { it.name.endsWith(".xls") }.maxBy { it.lastModified() }
        val row = HSSFWorkbook(FileInputStream(file)).getSheetAt(0).getRow(1)
        // Some cell of the first data row must be text equal to 09121234567; a numeric cell would
        // have lost the leading zero.
        assertTrue((0 until row.lastCellNum).any { row.getCell(it).stringCellValue == "09121234567" })
    }
}
