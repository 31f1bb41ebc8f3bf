/*
 * Turns a list of ExcelRow values into a multi-page PDF by laying out Android table views and
 * drawing them onto PdfDocument pages. generate constructs GeneratePDF, whose init either opens a
 * popup for title, text size and column choice, or schedules buildDocument after 100 ms.
 * buildDocument has fillTable add rows one at a time to the current page's TableLayout. After each
 * row it measures the page, and when the content grows too tall it closes that page with
 * renderPage and opens the next with startNewPage. The saved file is written 300 ms later,
 * followed by either the listener or an error message. The pass shares document, page, pageInfo,
 * contentView, tableView, pageNumber and checkedColumns as mutable state.
 */
package tools

import android.annotation.TargetApi
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.pdf.PdfDocument
import android.os.Build
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.adin.supermarket.R

import com.rey.material.widget.CheckBox

import ir.zallemex.supermarket.G

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import tools.activity.ActivityRoot
import tools.custom_views.MyEditText
import tools.custom_views.ViewFactory
import tools.excel.xls.ExcelRow

/**
 * PdfDocument exists from API 19 (KitKat), which is why generate also checks the running SDK.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
object ArrayToPDF {

    private var pageWidth = 597.6
    private var pageHeight = 842.4

    /**
     * On devices below KitKat nothing is built and the listener is never invoked.
     */
    fun generate(
        activity: Activity,
        arrayList: ArrayList<ExcelRow>,
        filePath : String,
        title : String,
        askForColumns : Boolean,
        listener: () -> Unit
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            GeneratePDF(
                activity, arrayList, filePath, title, askForColumns, listener
            )
        }
    }

    /**
     * All work starts from init, so constructing an instance is enough to begin the export.
     */
    internal class GeneratePDF(
        private val activity: Activity,
        private val arrayList : ArrayList<ExcelRow>,
        private val filePath: String?,
        title : String,
        askForColumns: Boolean,
        private val listener: () -> Unit
    ) {
        /**
         * Set only when saveDocument reaches its assignment; buildDocument treats null as a failed
         * export.
         */
        private var file: File? = null
        private var document: PdfDocument? = null
        private var dialog: Dialog? = null
        private var contentView: ViewGroup? = null
        private var pageInfo: PdfDocument.PageInfo? = null
        private var page: PdfDocument.Page? = null
        /**
         * Assigned by startNewPage for each page, which fillTable calls before it touches the
         * table.
         */
        lateinit var tableView: TableLayout
        /**
         * One-based once the first page is started; addHeaderRow uses the value 1 to recognise the
         * first page.
         */
        private var pageNumber = 0
        private var grayColor = 0
        private var whiteColor = 0
        private var title : String
        /**
         * Null means every column is printed; only the popup path fills it, with column indexes
         * stored as Long.
         */
        private var checkedColumns : ArrayList<Long>? = null

        init {
            // In the popup path the title field is pre-filled with this timestamped text, and the
            // user's edit replaces it entirely.
            this.title = title + "  " + AppUtils.getTimeDateString()
            if (askForColumns)
                showUserSelectColumePopup(activity)
            else Handler().postDelayed({this.buildDocument()}, 100)
        }

        /**
         * fillTable posts the render of the last page with a 300 ms delay before this method posts
         * the save with the same delay, so the looper runs the final render first. The loading
         * dialog is dismissed right away, before the save runs.
         */
        protected fun buildDocument() {
            document = PdfDocument()
            fillTable()
            Handler().postDelayed({
                saveDocument(document!!)
                if (file != null) listener() else
                    AppUtils.showMessage(ActivityRoot.getInstance().getString(R.string.pdf_generation_error))
            }, 300)
            AppUtils.dismissSafely(dialog)
        }

        private fun saveDocument(document: PdfDocument) {
            // An empty or null path falls back to a new file in the default temp directory.
            val pdfFile = if (filePath != null && filePath.isNotEmpty()) File(filePath)
            else File.createTempFile(AppUtils.getTimestampFileName(), ".pdf")
            var fos: FileOutputStream? = null
            try {
                // Evaluated as (exists && !delete) || createNewFile. An existing file, including
                // the temp file created just above, is deleted and then created again before the
                // document is written.
                if (pdfFile.exists() && !pdfFile.delete() || pdfFile.createNewFile()) {
                    fos = FileOutputStream(pdfFile)
                    document.writeTo(fos)
                    fos.close()
                    document.close()
                }
                file = pdfFile
            } catch (e: IOException) {
                AppUtils.showMessage(
                    G.appContext.getString(R.string.pdf_generation_error) + "\n\n" + e.message
                )
                e.printStackTrace()
                fos?.close()
                document.close()
            }
        }

        /**
         * The first ExcelRow is treated as the header. Its cells go on page one like the other
         * rows, and its row-number cell gets the "row" label.
         */
        private fun fillTable() {
            pageNumber = 0
            // Same literal as the header background in addHeaderRow, so the alternation check at
            // the end of each row sees header rows as gray.
            grayColor = Color.parseColor("#edf0f2")
            whiteColor = ContextCompat.getColor(activity, R.color.white)
            val textColor = ContextCompat.getColor(activity, R.color.colorPrimaryDark)
            startNewPage(null)
            val textSize = SettingTable.getIntOr(
                "pdf_export_text_size", AppUtils.getDimensionDp(R.dimen._10sdp).toInt()
            )
            run {
                var rowI = 0
                for (row in arrayList) {
                    val rowView = G.inflater.inflate(R.layout.pdf_row_single, null) as ViewGroup
                    val tableRow = rowView.findViewById<TableRow>(R.id.row)
                    // Columns are added from last index to first, and the row-number cell is
                    // appended after them.
                    for (i in row.array.size - 1 downTo 0)
                        if (checkedColumns == null || checkedColumns!!.contains(i.toLong())) {
                            val string = row.array[i]
                            val ed = ViewFactory.createLabelView(activity, string)
                            ed.setTextColor(textColor)
                            ed.setTextSize(textSize.toFloat())
                            // Only numeric strings containing a dot are reformatted. For example,
                            // "12.5" passes through MoneyFormat.format2, while "12" is shown
                            // unchanged.
                            if (AppUtils.isNumeric(string) && string.contains(".")) ed.setText(
                                MoneyFormat.format2(AppUtils.parseDouble(string))
                            )
                            tableRow.addView(ed)
                            ed.setLayoutParams(
                                TableRow.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    1.0f
                                )
                            )
                            ed.setGravity(Gravity.CENTER)
                        }
                    val ed = ViewFactory.createLabelView(activity, "")
                    ed.setTextSize(textSize.toFloat())
                    ed.setTextColor(textColor)
                    // Row index 0 gets the header label, and later rows are numbered from 1. For
                    // example, the third ExcelRow shows "2".
                    ed.setText(
                        if (rowI == 0) G.appContext.getString(R.string.row) else rowI.toString() + ""
                    )
                    rowI++
                    tableRow.addView(ed)
                    ed.setGravity(Gravity.CENTER)
                    // Alternates backgrounds against the table's current last child: after a gray
                    // row comes white, otherwise gray. On an empty first page the default is
                    // white, so the header row becomes gray.
                    var lastBg = whiteColor
                    if (tableView.getChildAt(tableView.childCount - 1) != null) {
                        val bd =
                            tableView.getChildAt(tableView.childCount - 1).background
                        if (bd is ColorDrawable) lastBg = bd.color
                    }
                    if (lastBg == grayColor) rowView.setBackgroundColor(whiteColor)
                    else rowView.setBackgroundColor(grayColor)
                    tableView.addView(rowView)
                    AppUtils.applyFontsToViews(tableView, false)
                    // Exact page width with unspecified height yields the content's natural
                    // height, which is then compared with the page limit.
                    contentView!!.measure(
                        View.MeasureSpec.makeMeasureSpec(pageInfo!!.pageWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    )
                    // the row does not fit on this page: finish it and carry the row over to a new one
                    if (contentView!!.measuredHeight > 1650) {
                        // The removed row is handed to startNewPage, which re-adds it under the
                        // repeated header.
                        tableView.removeView(rowView)
                        renderPage()
                        startNewPage(rowView)
                    }
                }
            }
            AppUtils.applyFontsToViews(contentView!!, false)
            // The last page is still open after the loop, and this delayed call finishes it.
            Handler().postDelayed({ renderPage() }, 300)
        }

        /**
         * On pages after the first, repeats arrayList[0] as a gray, black-text header, filtered by
         * checkedColumns in the same reversed order.
         */
        fun addHeaderRow() {
            // the first page already shows the header as the first data row
            if (pageNumber == 1) return
            val size = SettingTable.getIntOr(
                "pdf_export_text_size", AppUtils.getDimensionDp(R.dimen._10sdp).toInt()
            )
            run {
                val rowView = G.inflater.inflate(R.layout.pdf_row_single, null) as ViewGroup
                val tableRow = rowView.findViewById<TableRow>(R.id.row)
                for (x in arrayList[0].array.size - 1 downTo 0)
                    if (checkedColumns == null || checkedColumns!!.contains(x.toLong())) {
                        val str = arrayList[0].array[x]
                        val ed = ViewFactory.createLabelView(activity, str)
                        ed.setTextColor(Color.BLACK)
                        ed.setTextSize(size.toFloat())
                        tableRow.addView(ed)
                        ed.setGravity(Gravity.CENTER)
                        ed.setLayoutParams(
                            TableRow.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                1.0f
                            )
                        )
                    }
                val tv = ViewFactory.createLabelView(activity, "")
                tv.setTextColor(Color.BLACK)
                tv.setText(G.appContext.getString(R.string.row))
                tv.setTextSize(size.toFloat())
                tableRow.addView(tv)
                tv.setGravity(Gravity.CENTER)
                rowView.setBackgroundColor(Color.parseColor("#edf0f2"))
                AppUtils.applyFontsToViews(tableRow, false)
                tableView.addView(rowView)
            }
        }

        /**
         * PdfDocument allows only one open page, so fillTable calls renderPage to finish the
         * previous page before calling this. Each page is 2339 wide by 1654 high.
         */
        fun startNewPage(lastRow: View?) {
            val textSize = SettingTable.getIntOr(
                "pdf_export_text_size", AppUtils.getDimensionDp(R.dimen._10sdp).toInt()
            )
            ++pageNumber
            contentView = G.inflater.inflate(
                R.layout.pdf_page_single, null
            ) as ViewGroup
            pageInfo = PdfDocument.PageInfo.Builder(2339, 1654, pageNumber).create()
            page = document!!.startPage(pageInfo)
            tableView = contentView!!.findViewById(R.id.tableView)
            tableView.removeAllViews()
            addHeaderRow()
            AppUtils.applyFontsToViews(contentView!!, false)
            val txtPage = contentView!!.findViewById<TextView>(R.id.txtPage)
            val txtTitle = contentView!!.findViewById<TextView>(R.id.txtTitle)
            // The title is one fifth larger using integer division. For example, a size of 10
            // gives 12 and a size of 14 gives 16.
            txtTitle.setTextSize((textSize / 5 + textSize).toFloat())
            txtPage.setText(G.appContext.getString(R.string.page_number) + " : " + pageNumber)
            txtPage.setTextSize(textSize.toFloat())
            txtTitle.setText(title)
            // A carried-over row is forced to white so it contrasts with the gray header above it.
            if (lastRow != null) {
                tableView.addView(lastRow)
                lastRow.setBackgroundColor(
                    ContextCompat.getColor(activity, R.color.white)
                )
            }
        }

        /**
         * Lays out contentView at the canvas size, draws it, and closes the page. When this is
         * called on the UI thread, runOnUiThread runs the block at once, so drawing completes
         * before finishPage.
         */
        fun renderPage() {
            val canvas = page!!.canvas
            canvas.scale(1.0f, 1.0f)
            val pageWidth = canvas.width
            val pageHeight = canvas.height
            val widthMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY)
            val heightMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.EXACTLY)
            contentView!!.measure(widthMeasureSpec, heightMeasureSpec)
            activity.runOnUiThread {
                contentView!!.layout(0, 0, pageWidth, pageHeight)
                contentView!!.draw(canvas)
            }
            document!!.finishPage(page)
        }

        /**
         * Builds a confirm-only popup with a title field, a text-size field and one checkbox per
         * column of arrayList[0]. This path therefore needs at least one row. Only the confirm
         * button starts the build.
         */
        fun showUserSelectColumePopup(activity: Activity) {
            val popUpLayout = activity.layoutInflater.inflate(
                R.layout.popup, null
            )
            val alertDialog = PopUps.createDialog(activity, popUpLayout)
            if (!activity.isFinishing) alertDialog.show()
            val lytAll = popUpLayout.findViewById<LinearLayout>(R.id.lytAll)
            val txtTitle = popUpLayout.findViewById<TextView>(R.id.txtTitle)
            val txtDesc = popUpLayout.findViewById<TextView>(R.id.txtDesc)
            val txtYes: TextView = popUpLayout.findViewById<TextView>(R.id.txtYes)
            val cardNo = popUpLayout.findViewById<View>(R.id.cardNo)
            cardNo.setVisibility(View.GONE)
            txtTitle.setText(R.string.select_pdf_columes_title)
            txtDesc.setText(R.string.select_pdf_columes_desc)
            txtYes.setText(R.string.give_file)
            //region report title
            val edtTitle = MyEditText(
                activity, lytAll, title, activity.getString(R.string.report_title),
                false, 3, 0, 100
            )
            //endregion
            //region size txt
            val exportSize = SettingTable.getIntOr(
                "pdf_export_text_size",
                AppUtils.getDimensionDp(R.dimen._9sdp).toInt()
            )
            val edtTextSize = MyEditText(
                activity, lytAll, exportSize.toString() + "", activity.getString(R.string.font_size),
                false, 0, MyEditText.typeNumber
            )
            // Shows warnings while the user types without blocking input; the confirm handler
            // enforces the bounds.
            edtTextSize.addTextChangedCallback {
                val exportSize = edtTextSize.int
                if (exportSize < 3) AppUtils.showStringResToast(R.string.size_cant_be_under3)
                else if (exportSize > 30)
                    AppUtils.showStringResToast(R.string.size_cant_above_30)
            }
            //endregion
            //region check boxes
            checkedColumns = ArrayList()
            // Every index is added up front because each checkbox starts checked.
            checkedColumns!!.clear()
            for (i in 0 until arrayList[0].array.size) {
                val view = G.inflater.inflate(
                    R.layout.check_box_single, null
                )
                val checkBox = view.findViewById<CheckBox>(R.id.chk)
                checkBox.setLayoutDirection(View.LAYOUT_DIRECTION_LTR)
                // Newlines in header text are replaced with spaces so each checkbox label stays on
                // one line.
                checkBox.setText(arrayList[0].array[i].replace("\n", " "))
                checkBox.isChecked = true
                checkedColumns!!.add(i.toLong())
                // With a Long element type, remove drops the matching value rather than the item
                // at that position.
                checkBox.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                    if (isChecked) checkedColumns!!.add(i.toLong()) else checkedColumns!!.remove(i.toLong())
                }
                lytAll.addView(view)
            }
            //endregion
            var gotoSaveFile = false
            txtYes.setOnClickListener { v ->
                val s = edtTextSize.int
                // Accepted sizes are 3 through 30 inclusive. For example, 2 is rejected and 30 is
                // accepted.
                if (s < 3) {
                    AppUtils.showStringResToast(R.string.size_cant_be_under3)
                    return@setOnClickListener
                } else if (s > 30) {
                    AppUtils.showStringResToast(R.string.size_cant_above_30)
                    return@setOnClickListener
                }
                title = edtTitle.getString()
                // Saved as text and read back through getIntOr by fillTable, addHeaderRow and
                // startNewPage.
                SettingTable.putString(
                    "pdf_export_text_size", edtTextSize.int.toString() + ""
                )
                gotoSaveFile = true
                alertDialog.dismiss()
                // Kept in the dialog field so buildDocument can dismiss it after filling the
                // table.
                this.dialog = AppUtils.createLoadingDialog(
                    activity, false, activity.getString(R.string.please_wait)
                )
                Handler().postDelayed({ buildDocument() }, 100)
            }
            // Also fires on the dismiss done by confirm, but gotoSaveFile is already true there.
            // Any other dismissal clears the caller's list, and no document is built.
            alertDialog.setOnDismissListener { di: DialogInterface? ->
                if (!gotoSaveFile) arrayList.clear()
            }
            AppUtils.applyFontsToViews(popUpLayout as ViewGroup)
        }
    }
}
