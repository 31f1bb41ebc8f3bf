/*
 * Lets a user who may add persons pick a spreadsheet, turn every row of its first sheet into a
 * preview card, drop unwanted rows and then store the rest as person records. A click on the
 * bottom card opens the file picker while the list is empty. onActivityResult then calls
 * loadExcelFile, which resolves the file, checks its extension and runs loadSheet as a task. Once
 * rows are loaded, the same card calls importPersons, which runs savePersonsToDatabase as a task
 * and clears the list. arrayList is the state shared by parsing, the adapter and saving, and the
 * right-hand bottom button offers a sample sheet that ExcelSampleRequest fetches.
 */
package tools.excel

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adin.supermarket.R

import com.rey.material.app.BottomSheetDialog

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.google.android.material.card.MaterialCardView

import ir.zallemex.supermarket.ActivitySetting
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person

import java.io.File
import java.io.FileInputStream
import java.math.BigDecimal

import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.Row

import tools.AppUtils
import tools.DB.BaseTable
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.FileResolver
import tools.MoneyFormat
import tools.MyAsynTaskNew
import tools.PopUps
import tools.UserSession
import tools.activity.ActivityRoot
import tools.activity.login.Login
import tools.custom_views.MyRecyclerView

class ActivityImportPersonFromExel : ActivityRoot() {

    private var nameColumn: Int = 0
    private var debtColumn: Int = 1
    private var phoneColumn: Int = 2
    private var addressColumn: Int = 3
    private var postalCodeColumn: Int =  4

    private var moreInfoColumn: Int =  5

    private var birthdayColumn: Int =  6

    private var meliCodeColumn: Int =  7

    private var eghtesadiCodeColumn: Int =  8

    /**
     * The parsed rows, which the adapter reads directly with no copy; whether the list is empty
     * decides if the bottom card picks a file or saves.
     */
    lateinit var arrayList: ArrayList<ImportedPerson>
    lateinit var mAdapter: PersonAdapter
    lateinit var recyclerView: MyRecyclerView

    var progressDialog: Dialog? = null

    /**
     * Set only while a save task runs, so repeated taps on the card cannot start a second save.
     */
    var isSaving: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_view2)
        if (Permissions.NoAccess(Permissions.addPerson, 0L))
            denyPermission()
        titleText = getString(R.string.enter_person_list)
        disableSwipe()
        recyclerView = findViewById(R.id.recycler_view)
        arrayList = ArrayList()
        bottomView.cardView.setOnClickListener { onAddCardClick(it) }
        // The list icon marks the pick-a-file state; loadExcelFile swaps it for the save icon.
        bottomView.txtCenter.setText(R.string.ic_lin_list)
        bottomView.txtRight.setOnClickListener{ onTxtRightClick(it) }
        recyclerView.setHasFixedSize(true)
        val mLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = mLayoutManager
        mAdapter = PersonAdapter()
        recyclerView.adapter = mAdapter

    }

    fun pickFile() {
        // Returns silently when the file permission check fails, so nothing opens until access is
        // granted.
        if (!AppUtils.checkFilePermission(activityRef)) return
        // Any MIME type may be picked here; only the extension check in loadExcelFile limits the
        // import to spreadsheets.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"

        var chooserIntent: Intent

        //check availability of Samsung myfiles to open file
        val samsungApp = Intent("com.sec.android.app.myfiles.PICK_DATA")
        samsungApp.addCategory(Intent.CATEGORY_DEFAULT)
        // When that pick action resolves, it becomes the chooser's main target and the generic
        // intent is added as an extra initial choice, so the user sees both.
        if (packageManager.resolveActivity(samsungApp, 0) != null) {
            chooserIntent = Intent.createChooser(samsungApp, getString(R.string.select_data_file))
            val intentArray = arrayOf(intent)
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
        } else {
            chooserIntent = Intent.createChooser(intent, getString(R.string.select_data_file))
        }
        try {
            startActivityForResult(chooserIntent, ActivitySetting.importRequestCode)
        } catch (ex: ActivityNotFoundException) {
            AppUtils.showStringResToast(R.string.no_application_found_to_select_file)
        }
    }


    /**
     * Only a successful result for the import request code is handled; cancelled picks and other
     * request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, incomingIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, incomingIntent)
        if (requestCode == ActivitySetting.importRequestCode && resultCode == RESULT_OK) {
            if (incomingIntent == null) {
                AppUtils.showStringResToast(R.string.error)
                return
            }
            val uri = incomingIntent.data
            if (uri != null) {
                // For a content URI the path is often not a real file path, so this File is only a
                // first try and loadExcelFile falls back to the URI.
                loadExcelFile(File(uri.path), uri)
            } else
                AppUtils.showStringResToast(R.string.error_import_file)
        }
    }

    /**
     * For example, if the picker returns a content URI whose path does not exist,
     * FileResolver.from builds the file. If that throws, the original file is kept and the second
     * existence check ends with a toast.
     */
    fun loadExcelFile(file: File, uri: Uri) {
        var theFile = file
        if (!theFile.exists()) {
            theFile = try {
                FileResolver.from(this, uri)
            } catch (ex: Exception) {
                theFile
            }
        }
        if (!theFile.exists()) { //check file existing.
            AppUtils.showStringResToast(R.string.file_not_found)
            return
        }

        val fUri = Uri.fromFile(theFile)
        // The extension is taken from the resolved file's URI, so a file at /storage/list.xls
        // gives "xls" and passes, while .csv is rejected.
        val extension = MimeTypeMap.getFileExtensionFromUrl(fUri.toString())
        if (extension != "xls" && extension != "xlsx") {
            AppUtils.showStringResToast(R.string.extention_not_match)
            return
        }
        progressDialog = AppUtils.createLoadingDialog(this)
        // Clears any earlier preview before the new sheet is read, so two files are never mixed in
        // one list.
        arrayList.clear()
        mAdapter.notifyDataSetChanged()
        bottomView.txtCenter.setText(R.string.ic_lin_save)
        // loadSheet runs in the first block and posts its rows with runOnUiThread. The second
        // block then refreshes the list, sets the save icon, closes the dialog and shows the row
        // count.
        MyAsynTaskNew({ loadSheet(theFile, extension) }, {
            mAdapter.notifyDataSetChanged()
            findViewById<TextView>(R.id.txtFab).setText(R.string.ic_lin_save)
            AppUtils.dismissSafely(progressDialog)
            bottomView.txtTitleBottom.text = getString(R.string.numbers) + " : " + arrayList.size + " " + getString(R.string.person)
        })
    }

    /**
     * Only .xls is read; for xlsx a message is shown and no rows are added, so the list stays
     * empty.
     */
    fun loadSheet(file: File, fileExt: String) {
        FileInputStream(file).use { fis ->
        if (fileExt == "xlsx")
            AppUtils.showMessage("فایل xlsx فعلا پشتیبانی نمیشود")
        else {
            // HSSFWorkbook parses the binary .xls format, and only sheet 0 is read.
            val wb = HSSFWorkbook(fis) //Get the workbook instance for XLS file
            val sheet = wb.getSheetAt(0) //get first sheet from workbook
            val rows = ArrayList<ImportedPerson>()
            // Every row the sheet holds becomes a person, a header row included; missing cells
            // become "" or 0.0, not errors.
            for (row in sheet) { //iterate on rows
                val person = ImportedPerson()
                person.name = readStringCell(row, nameColumn)
                person.phone = readStringCell(row, phoneColumn)
                person.address = readStringCell(row, addressColumn)
                person.debt = readNumericCell(row, debtColumn)
                person.postalCode = readStringCell(row, postalCodeColumn)
                person.meliCode = readStringCell(row, meliCodeColumn)
                person.moreInfo = readStringCell(row, moreInfoColumn)
                person.eghtesadiCode = readStringCell(row, eghtesadiCodeColumn)
                person.birthday = readStringCell(row, birthdayColumn)
                rows.add(person)
            }
            // Rows are collected in a local list and added in one step on the UI thread, so the
            // adapter never sees a half-filled list.
            runOnUiThread { arrayList.addAll(rows); mAdapter.notifyDataSetChanged() }
            fis.close()
        }
        }
    }

    /**
     * A missing cell makes getCell return null, the exception is swallowed and "" is returned;
     * blank, boolean and formula cells also give "". A numeric cell is cut to its whole part, so
     * 9123456789.0 gives "9123456789" and 12.7 gives "12", with no scientific notation for phone
     * numbers.
     */
    fun readStringCell(row: Row, pos: Int): String {
        try {
            val cell = row.getCell(pos) //get the cell
            when (cell.cellType) {
                Cell.CELL_TYPE_STRING -> {
                    return cell.stringCellValue
                }
                Cell.CELL_TYPE_NUMERIC -> {
                    val bd = BigDecimal(cell.numericCellValue)
                    val bi = bd.toBigInteger()
                    return "" + bi.toString()
                }
            }
        } catch (ex: Exception) {
        }

        return ""
    }

    /**
     * A numeric cell is returned as is, and a text cell is parsed with AppUtils.parseDouble. A
     * missing cell, any other type or a thrown exception gives 0.0.
     */
    fun readNumericCell(row: Row, pos: Int): Double {
        try {
            val cell = row.getCell(pos) //get the cell
            when (cell.cellType) {
                Cell.CELL_TYPE_NUMERIC -> {
                    return cell.numericCellValue
                }
                Cell.CELL_TYPE_STRING -> {
                    return AppUtils.parseDouble(cell.stringCellValue)
                }
            }
        } catch (ex: Exception) {
        }

        return 0.0
    }

    private fun onAddCardClick(view: View) {
        if (arrayList.size == 0) pickFile()
        else importPersons()
    }

    private fun onTxtRightClick(view: View) {
        showBottomSheet()
    }

    /**
     * Reads arrayList by position, so each change to the list must be followed by a notify call on
     * this adapter.
     */
    inner class PersonAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<PersonAdapter.PersonViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonViewHolder {
            val v = layoutInflater.inflate(R.layout.import_excel_single, parent, false)
            return PersonViewHolder(v)
        }

        override fun onBindViewHolder(holder: PersonViewHolder, position: Int) {
            val selectedPerson = arrayList[position]
            // Each field becomes a bold label, the separator and the value, with fields joined by
            // <br>; Html.fromHtml turns the string into styled text.
            var str = "${AppUtils.wrapBold(getString(R.string.person_name))}$separator${selectedPerson.name}"
            str += "<br>${AppUtils.wrapBold(getString(R.string.phone_number))}$separator${selectedPerson.phone}"
            str += "<br>${AppUtils.wrapBold(getString(R.string.address))}$separator${selectedPerson.address}"
            str += "<br>${AppUtils.wrapBold(getString(R.string.person_last_debt))}$separator${MoneyFormat.format(selectedPerson.debt)}" +
                    "   |   ${AppUtils.wrapBold(getString(R.string.postal_code))}$separator${selectedPerson.postalCode}"
            str += "<br>${AppUtils.wrapBold(getString(R.string.more_info))}$separator${selectedPerson.moreInfo}"
            str += "<br>${AppUtils.wrapBold(getString(R.string.birthday))}$separator${selectedPerson.birthday}"
            str += "<br>${AppUtils.wrapBold(getString(R.string.code_eghtesadi))}$separator${selectedPerson.eghtesadiCode}"
            str += "<br>${AppUtils.wrapBold(getString(R.string.code_meli))}$separator${selectedPerson.meliCode}<br>"

            holder.textView.text = Html.fromHtml(str)
            holder.removeLayout.setOnClickListener { view ->
                // the bound position goes stale once earlier rows are removed
                val currentPosition = holder.adapterPosition
                // NO_POSITION means the holder is no longer tied to a row, so the tap is ignored.
                if (currentPosition != RecyclerView.NO_POSITION)
                    removeItem(currentPosition, selectedPerson, view)
            }
        }

        override fun getItemCount(): Int {
            return arrayList.size
        }

        /**
         * The row is removed by object reference; ImportedPerson does not override equals, so rows
         * with equal fields are still told apart.
         */
        private fun removeItem(position: Int, selectedPerson: ImportedPerson, view: View) {
            mAdapter.notifyItemRemoved(position)
            arrayList.remove(selectedPerson)
            // Going back to the list icon when nothing is left makes the next card click open the
            // file picker again.
            if (arrayList.size == 0) bottomView.txtCenter.setText(R.string.ic_lin_list)
            bottomView.txtTitleBottom.setText(getString(R.string.numbers) + " : " + arrayList.size + " " + getString(R.string.unit))

        }

        /**
         * The title text and card style are the same for every row, so they are set once when the
         * holder is created, not on each bind.
         */
        inner class PersonViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
            val textView: TextView
            val removeLayout: LinearLayout
            private val rootCard: MaterialCardView

            init {
                textView = itemView.findViewById(R.id.txt)
                removeLayout = itemView.findViewById(R.id.lyt_remove)
                rootCard = itemView.findViewById(R.id.lytRoot)
                itemView.findViewById<TextView>(R.id.title).text = getText(R.string.remove_person)
                AppUtils.applyCardStyle(rootCard)
            }
        }
    }

    /**
     * Every field has a default, so a row with unreadable cells still yields a complete object to
     * show and save.
     */
    class ImportedPerson {
        var name: String = ""
        var phone: String = ""
        var address: String = ""
        var debt: Double = 0.0
        var postalCode: String = ""
        var moreInfo: String = ""
        var birthday: String = ""
        var meliCode: String = ""
        var eghtesadiCode: String = ""
    }

    /**
     * Each person gets one INSERT into person with an id from DB.generateId. Active is 1, removed
     * and send-to-server are 0, both times are now and both user columns are the login name. A
     * positive debt then adds one pay_recive row, and the list is cleared at the end.
     */
    fun savePersonsToDatabase() {

        val userName = Login.userName
        for (person in arrayList) {
            // Read per person, so the rows of one import can carry different timestamps.
            val now = System.currentTimeMillis()
            val personRecord  = Person
            val infoCol = personRecord.infoColumn
            val activeCol = BaseTable.active()
            val deletedCol = personRecord.removeColumn
            val sendToServerCol = personRecord.sendToServerColumn
            val insertDateCol = personRecord.insertTimeColumn
            val updateDateCol = personRecord.updateTimeColumn
            val insertByUserCol = personRecord.insertByUserColumn
            val updateByUserCol = personRecord.updateByUserColumn
            // values read from the sheet are bound as arguments
            val sql = "INSERT INTO person (person_id , name , phone,address,postal_code," +
                    "$infoCol,birthday,code_eghtesadi,code_shenase_meli," +
                    "$activeCol,$deletedCol,$sendToServerCol,$insertDateCol," +
                    "$updateDateCol,$insertByUserCol,$updateByUserCol) " +
                    "VALUES (" + DB.generateId("person") +
                    ",?,?,?,?,?,?,?,?,'1','0','0','" +
                    now + "','" +
                    now + "','" +
                    userName + "','" + userName + "')"

            // The eight placeholders are filled in column order: name, phone, address,
            // postal_code, info, birthday, code_eghtesadi and code_shenase_meli. Reordering either
            // list would put values into the wrong columns.
            G.getDatabase().execSQL(sql, arrayOf<Any>(
                    person.name,
                    person.phone,
                    person.address,
                    person.postalCode,
                    person.moreInfo,
                    person.birthday,
                    person.eghtesadiCode,
                    person.meliCode))
            // A debt of 0 or below writes no payment row, so a blank or non-numeric debt cell adds
            // only the person.
            if (person.debt > 0) {
                val pairs = ArrayList<KeyValuePair>()
                // receiver_id comes from Person.getNextId(), read after this person's insert; the
                // payer is the session's payerId.
                pairs.add(KeyValuePair("receiver_id",
                        "" + personRecord.getNextId()))
                pairs.add(KeyValuePair("payer_id",
                        "" + UserSession.payerId))
                pairs.add(KeyValuePair("amount",
                        "" + person.debt))
                pairs.add(KeyValuePair(PayReciveTable.dateTime(),
                        "" + AppUtils.dateTimeString))
                pairs.add(KeyValuePair(PayReciveTable.sendToServer(),
                        "0"))
                pairs.add(KeyValuePair(PayReciveTable.info(),
                        getString(R.string.person_last_debt)))
                pairs.add(KeyValuePair(PayReciveTable.insertByUser(),
                        userName))
                pairs.add(KeyValuePair(PayReciveTable.updateByUser(),
                        userName))
                DB.insert("pay_recive",
                        pairs, true)
            }
        }
        // Runs inside the task; the completion block then notifies the adapter, so the emptied
        // list is shown.
        arrayList.clear()
    }

    /**
     * The first import tap only shows the warning popup; imports run from the second tap on, for
     * the life of this activity.
     */
    private var warningShown: Boolean = false

    var separator: String = " : "
    fun importPersons() {
        if (!warningShown) {
            warningShown = true
            PopUps.showPopUp(activityRef,
                    getString(R.string.attention),
                    getString(R.string.import_person_alert)
            )
            return
        }
        // Cleared again only in the completion block, after the popup and count are updated.
        if (isSaving) return
        isSaving = true
        progressDialog = AppUtils.createLoadingDialogWithMessage(this,
                false, getString(R.string.please_wait))
        MyAsynTaskNew({ savePersonsToDatabase() }, {
            AppUtils.dismissSafely(progressDialog)
            findViewById<TextView>(R.id.txtFab).setText(R.string.ic_lin_list)
            bottomView.txtCenter.setText(R.string.ic_lin_list)
            mAdapter.notifyDataSetChanged()
            PopUps.showPopUp(
                    activityRef, getString(R.string.prosess_succsess),
                    getString(R.string.import_persons_end)
            )
            // Since savePersonsToDatabase cleared the list, this shows a count of 0.
            bottomView.txtTitleBottom.text = getString(R.string.numbers) + " : " + arrayList.size + " " + getString(R.string.person)
            isSaving = false
        } )
    }

    /**
     * POSTs the key personExcelFileNew through ExcelSampleRequest and opens the reply body as a
     * URI with ACTION_VIEW. If no app can open it, a toast is shown.
     */
    fun downloadSampleFile() {
        val dialog = AppUtils.createLoadingDialog(this)
        val listener = Response.Listener<String> { s ->
            AppUtils.dismissSafely(dialog)
            try {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(s)
                startActivity(i)
            } catch (e: Exception) {
                AppUtils.dismissSafely(dialog)
                AppUtils.showStringResToast(R.string.error)
            }
        }
        val errorListener = Response.ErrorListener { error ->
            AppUtils.handleRequestError(error)
            AppUtils.dismissSafely(dialog)
        }
        val request = ExcelSampleRequest(
                "https://www.store.example/app/supermarket/actions.php", "personExcelFileNew", listener,
                errorListener
        )
        // The first try times out after 15000 ms, and one retry is allowed. A multiplier of 1.0
        // adds 15000 × 1.0 to the timeout, so the retry waits 30000 ms.
        request.setRetryPolicy(DefaultRetryPolicy(15000, 1, 1.0f))
        G.instance.addToQueue(request, "")
    }

    /**
     * Builds a bottom sheet with a single item, which starts downloadSampleFile.
     */
    fun showBottomSheet() {
        val bottomSheetDialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.empty_bottom_sheet, null)
        view.findViewById<TextView>(R.id.txtFab).text = getText(R.string.ic_lin_people)
        val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)
        AppUtils.createBottomSheetItem(activityRef, lytAll,
                getString(R.string.download_sample_file),
                getString(R.string.ic_lin_download)
        ) {
            downloadSampleFile()
        }

        AppUtils.showBottomSheet(activityRef, bottomSheetDialog, view)
    }

}
