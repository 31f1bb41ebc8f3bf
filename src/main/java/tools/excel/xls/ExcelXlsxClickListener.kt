/*
 * Click listener for the column dialog's xlsx button, forwarding its stored arguments and the
 * clicked view to ExcelExporter.handleXlsxClick.
 */
package tools.excel.xls

import android.app.Activity
import android.app.Dialog
import android.view.View

import kotlin.jvm.internal.Ref

 class ExcelXlsxClickListener(
      val gotoSaveFile: Ref.BooleanRef,
      val activity: Activity,
      val rows: ArrayList<ExcelRow>,
      val fileName: String,
      val alertDialog: Dialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        ExcelExporter.handleXlsxClick(gotoSaveFile, activity, rows, fileName, alertDialog, v)
    }
}
