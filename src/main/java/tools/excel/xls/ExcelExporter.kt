/*
 * Exports report rows to an .xls file. showColumnSelectionDialog turns the header row's cells into
 * checkboxes and records the chosen indices in selectedColumes, and its two buttons call
 * exportExcel with the xlsx flag on or off. exportExcel stores rows and the flag in the object's
 * fields, shows or reuses a progress dialog, and hands writeWorkbook to MyAsynTaskNew.
 * writeWorkbook checks external storage, and buildWorkbook turns the stored rows into an HSSF
 * sheet holding only the selected columns. rows, exportAsXlsx, dialog and selectedColumes are
 * shared by every call, so a second export started before the first finishes replaces them.
 */
package tools.excel.xls

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider

import app.adin.supermarket.R

import com.rey.material.widget.CheckBox

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigDecimal

import kotlin.jvm.internal.Ref

import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.ss.usermodel.Workbook

import tools.AppUtils
import tools.MyAsynTaskNew
import tools.PopUps

object ExcelExporter {
    /**
     * Set by exportExcel and read by buildWorkbook, with row 0 as the header. It is null until
     * exportExcel runs, so buildWorkbook's !! throws if called first.
     */
    private var rows: ArrayList<ExcelRow>? = null
    /**
     * When true, writeWorkbook shows a message and returns false instead of building the workbook.
     */
    private var exportAsXlsx: Boolean = false

    /**
     * Progress dialog of the current export; exportExcel assigns it and its completion block
     * dismisses it.
     */
    var dialog: Dialog? = null
        private set



    /**
     * Source-column indices that buildWorkbook copies, filled by showColumnSelectionDialog and
     * kept in step with its checkboxes. Being lateinit, it throws if read before that dialog has
     * run once.
     */
    lateinit var selectedColumes: ArrayList<Int>

    /**
     * Copies into each sheet row only the cells whose index is in selectedColumes, packed into
     * consecutive columns: with cells a, b, c and selection {0, 2}, a lands in column 0 and c in
     * column 1. Every value is written as a string cell.
     */
    fun buildWorkbook(): Workbook {
        // Width in POI units of 1/256 of a character, about 14.6 characters.
        val columnWidth = 3750

        val workbook = HSSFWorkbook()

        // Header style, applied only to row 0: solid fill, centred and wrapped.
        val style = workbook.createCellStyle()
        style.setFillForegroundColor(54.toShort())
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND)
        style.setAlignment(HorizontalAlignment.CENTER)
        style.setVerticalAlignment(VerticalAlignment.BOTTOM)
        style.wrapText = true

        // Body style with the same alignment and wrapping but no fill.
        val style0 = workbook.createCellStyle()
        style0.setAlignment(HorizontalAlignment.CENTER)
        style0.setVerticalAlignment(VerticalAlignment.BOTTOM)
        style0.wrapText = true


        val sheet = workbook.createSheet("Sheet1")
        var rowIndex = 0

        rows!!.forEach { r ->
            val row = sheet.createRow(rowIndex)
            var colIndex = 0

            (0..<r.cells.size).forEach { counter ->
                if(selectedColumes.contains(counter)){
                    // A null cell is written as an empty string.
                    var text : String? =  r.cells[counter]
                    if (text == null) {
                        text = ""
                    }
                    // A text with a leading zero (a phone, 0912...) stays as it is.
                    if(AppUtils.isNumeric(text) && !text.matches(Regex("0\\d.*"))){
                        // Re-rendering through BigDecimal.toPlainString keeps a value such as
                        // 1.0E7 out of exponent form as 10000000, and a whole number like 12.0
                        // then loses its .0 suffix and shows as 12.
                        text = BigDecimal.valueOf(AppUtils.parseDouble(text)).toPlainString()
                        if (text.endsWith(".0"))
                            text = AppUtils.replaceText(text, ".0", "")
                    }
                    val cell = row.createCell(colIndex)

                    cell.setCellValue(text)
                    if (rowIndex == 0) {
                        cell.setCellStyle(style)
                    } else {
                        cell.setCellStyle(style0)
                    }
                    sheet.setColumnWidth(colIndex, columnWidth)
                    colIndex++
                }

            }
            // Advances once per source row, so sheet rows match rows one to one, with the header
            // at 0.
            rowIndex++
        }

        return workbook
    }

    fun isExternalStorageWritable(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state
    }

    fun isExternalStorageReadOnly(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED_READ_ONLY == state
    }

    /**
     * Writes under G.getDocDir() as fileName plus the extension. It returns true only when the
     * write completed; storage problems and exceptions show a toast and give false.
     */
    fun writeWorkbook(fileName: String): Boolean {
        var result = false
        val extension = if (exportAsXlsx) ".xlsx" else ".xls"
        val isExternalStorageAvailable = isExternalStorageWritable()
        val isExternalStorageReadOnly = isExternalStorageReadOnly()

        // Writing needs media mounted read-write.
        val isExternalStorageValid = isExternalStorageAvailable && !isExternalStorageReadOnly

        if (!isExternalStorageValid) {
            AppUtils.showStringResToast(R.string.error_read_storage)
            return false
        }

        val file = File(File(G.getDocDir()), fileName + extension)
        var fileOutputStream: FileOutputStream? = null

        try {
            fileOutputStream = FileOutputStream(file)
            if(exportAsXlsx){
                AppUtils.showMessage("فایل xlsx فعلا پشتیبانی نمیشود")
                return false
            }
            val wb = buildWorkbook()
            wb.write(fileOutputStream)
            result = true

        } catch (e: IOException) {
            // IOException is caught ahead of the general Exception so write failures get their own
            // message. A null rows or an uninitialized selectedColumes falls into the general
            // branch.
            AppUtils.showStringResToast(R.string.error_write_file)
        } catch (e: Exception) {
            AppUtils.showStringResToast(R.string.error_save_file)
        } finally {
            // Close errors are swallowed so they cannot change result.
            try {
                fileOutputStream?.close()
            } catch (e: Exception) {}
        }

        return result
    }

    /**
     * The second block passed to MyAsynTaskNew clears the report activity's stored rows, dismisses
     * the progress dialog and, if the write succeeded, shows the success popup.
     */
    fun exportExcel(activity: Activity, rows: ArrayList<ExcelRow>, fileName: String, exportAsXlsx: Boolean, mDialog: Dialog?) {
        ExcelExporter.exportAsXlsx = exportAsXlsx
        ExcelExporter.rows = rows

        // Only the header row is present
        if (rows.size == 1) {
            // A one-row list is only the header, so nothing is written; any passed dialog is
            // dismissed and a not-found message shown.
            if (mDialog != null)
                AppUtils.dismissSafely(mDialog)
            AppUtils.showMessage(activity.getString(R.string.no_item_found))
            return
        }

        // A caller-supplied progress dialog is reused, so the click handlers' dialog is the one
        // later dismissed.
        if(mDialog != null){
            dialog = mDialog
        }else{
            dialog = AppUtils.showProgressDialog(activity)
        }

        // Written by the first block and read by the second, which relies on the first having
        // finished.
        var result = false
        val extension = if (exportAsXlsx) ".xlsx" else ".xls"

        MyAsynTaskNew({
            result = writeWorkbook(fileName)
        }, {
            if (activity is ActivityReportRoot) {
                ActivityReportRoot.state.getExcelRows().clear()
            }

            AppUtils.dismissSafely(dialog)

            if (result) {
                val path = G.getDocDir() + fileName + extension
                showSaveSuccessPopup(activity, path)
            }
        })
    }

    /**
     * Labels the popup with open and share. The first block shares the file and the trailing block
     * opens it; PopUps.showPopUp decides which button runs which.
     */
    fun showSaveSuccessPopup(activity: Activity, path: String) {
        val title: String = activity.getString(R.string.attention)
        val desc: String = activity.getString(R.string.save_file_sucsesful)
        val yes: String = activity.getString(R.string.open)
        val no: String = activity.getString(R.string.web_share)

        PopUps.showPopUp(
            activity, title, desc, yes, no,
            { shareExcelFile(activity, path) }
        ) { openExcelFile(activity, path) }
    }

    /**
     * The authority must match the app's declared FileProvider, and the read grant lets the viewer
     * open the content URI. Any failure, such as no app handling the type, ends in a toast.
     */
    private fun openExcelFile(activity: Activity, path: String) {
        try {
            val packageName = activity.packageName
            val uri = FileProvider.getUriForFile(activity, "$packageName.provider", File(path))

            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/vnd.ms-excel")
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            activity.startActivity(intent)
        } catch (e: Exception) {
            AppUtils.showStringResToast(R.string.error_open_excel_file)
        }
    }

    /**
     * Sends the file to the system share chooser as an Excel stream, or shows a not-found toast
     * when no file exists at the path.
     */
    private fun shareExcelFile(activity: Activity, path: String) {
        val intent = Intent(Intent.ACTION_SEND)
        val packageName = activity.packageName
        val uri = FileProvider.getUriForFile(activity, "$packageName.provider", File(path))

        if (File(path).exists()) {
            intent.setType("application/vnd.ms-excel")
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_file)))
        } else {
            AppUtils.showStringResToast(R.string.file_not_found)
        }
    }

    /**
     * Every column starts checked, so selectedColumes is reset to all header indices. The yes
     * button exports as xlsx and the no button as xls; dismissing without either clears rows.
     */
    fun showColumnSelectionDialog(activity: Activity, rows: ArrayList<ExcelRow>, fileName: String, mDialog: Dialog?) {
        val view: View = activity.layoutInflater.inflate(R.layout.popup, null)
        val alertDialog = PopUps.createDialog(activity, view)

        if (!activity.isFinishing)
            alertDialog.show()

        val linearLayout: LinearLayout = view.findViewById(R.id.lytAll)
        val txtTitle: TextView = view.findViewById(R.id.txtTitle)
        val txtDesc: TextView = view.findViewById(R.id.txtDesc)
        val txtYes: TextView = view.findViewById(R.id.txtYes)
        val txtNo: TextView = view.findViewById(R.id.txtNo)

        txtTitle.setText(R.string.select_pdf_columes_title)
        txtDesc.setText(R.string.select_excel_columes_desc)
        txtYes.setText(R.string.xlsx_file)
        txtNo.setText(R.string.xls_file)

        selectedColumes = ArrayList()
        selectedColumes.clear()

        (0..<rows[0].cells.size ).forEach { counter ->
            val viewCheck = activity.layoutInflater.inflate(R.layout.check_box_single, null)
            val chk = viewCheck.findViewById<CheckBox>(R.id.chk)

            // Line breaks in header text are flattened so each label stays on one line.
            chk.setText(rows[0].cells[counter].replace("\n", " "))
            chk.isChecked = true
            selectedColumes.add(counter)

            // Each listener captures its own column index. remove takes the Int as an element, not
            // a position.
            chk.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    selectedColumes.add(counter)
                } else {
                    selectedColumes.remove(counter)
                }
            }

            linearLayout.addView(viewCheck)
        }

        // Shared by both buttons and the dismiss listener. A button sets it before dismissing, so
        // the listener keeps the rows the export is reading.
        val gotoSaveFile = Ref.BooleanRef()

        val saveXlsxClickListener = ExcelXlsxClickListener(gotoSaveFile, activity, rows, fileName, alertDialog)
        txtYes.setOnClickListener(saveXlsxClickListener)

        txtNo.setOnClickListener { onSaveXlsClick(gotoSaveFile, activity, rows, fileName, alertDialog, it) }
        alertDialog.setOnDismissListener { onSaveDialogDismissed(gotoSaveFile, rows, it) }

        AppUtils.showPopupView(view as ViewGroup)
    }

    private fun onSaveXlsClick(gotoSaveFile: Ref.BooleanRef, activity: Activity, rows: ArrayList<ExcelRow>, fileName: String, alertDialog: Dialog, it: View) {
        // Set before alertDialog.dismiss() so onSaveDialogDismissed does not clear rows that
        // exportExcel still needs.
        gotoSaveFile.element = true
        dialog = AppUtils.showProgressDialog(activity)
        exportExcel(activity, rows, fileName, false, dialog)
        alertDialog.dismiss()
    }

    // توسط لیسنر صادر میشود
    fun handleXlsxClick(gotoSaveFile: Ref.BooleanRef, activity: Activity, rows: ArrayList<ExcelRow>, fileName: String, alertDialog: Dialog, it: View) {
        onSaveXlsxClick(gotoSaveFile, activity, rows, fileName, alertDialog, it)
    }

    private fun onSaveXlsxClick(gotoSaveFile: Ref.BooleanRef, activity: Activity, rows: ArrayList<ExcelRow>, fileName: String, alertDialog: Dialog, it: View) {
        gotoSaveFile.element = true
        dialog = AppUtils.showProgressDialog(activity)
        exportExcel(activity, rows, fileName, true, dialog)
        alertDialog.dismiss()
    }

    /**
     * Clears rows only when the popup closed without a save choice.
     */
    private fun onSaveDialogDismissed(gotoSaveFile: Ref.BooleanRef, rows: ArrayList<ExcelRow>,dialogInterface : DialogInterface){
        if (!gotoSaveFile.element)
            rows.clear()
    }

}
